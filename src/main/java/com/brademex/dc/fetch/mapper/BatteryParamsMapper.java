/*
 * MyBatis-Plus mapper giving the generic BaseMapper queries for BatteryParams rows, with no
 * methods of its own.
 */
package com.brademex.dc.fetch.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brademex.dc.fetch.entity.BatteryParams;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BatteryParamsMapper extends BaseMapper<BatteryParams> {
}
