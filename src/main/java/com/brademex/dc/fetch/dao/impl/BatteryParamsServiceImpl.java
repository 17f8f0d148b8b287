/*
 * Spring service that fulfils the BatteryParams contract by inheriting MyBatis-Plus's generic CRUD
 * operations, which run through BatteryParamsMapper.
 */
package com.brademex.dc.fetch.dao.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brademex.dc.fetch.dao.BatteryParamsService;
import com.brademex.dc.fetch.entity.BatteryParams;
import com.brademex.dc.fetch.mapper.BatteryParamsMapper;

import org.springframework.stereotype.Service;

@Service
public class BatteryParamsServiceImpl extends ServiceImpl<BatteryParamsMapper, BatteryParams>
  implements BatteryParamsService {

}
