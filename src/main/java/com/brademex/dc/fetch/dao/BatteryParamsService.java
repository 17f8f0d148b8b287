/*
 * MyBatis-Plus service contract for BatteryParams records that adds no methods of its own.
 */
package com.brademex.dc.fetch.dao;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brademex.dc.fetch.entity.BatteryParams;

public interface BatteryParamsService extends IService<BatteryParams> {

}
