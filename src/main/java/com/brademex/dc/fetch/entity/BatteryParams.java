/*
 * Maps one row of the battery_params table, with Lombok generating getters, setters, equals,
 * hashCode and toString.
 */
package com.brademex.dc.fetch.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * battery_params
 */
@Data
@TableName(value = "battery_params")
public class BatteryParams {
    /**
     * The database assigns the id on insert, and MyBatis-Plus writes the generated key back into
     * this field.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 数据接口IP
     */
    @TableField(value = "cm_ip")
    private String cmIp;

    /**
     * 蓄电池组ID
     */
    @TableField(value = "btg_id")
    private Integer btgId;

    /**
     * 采集间隔
     */
    private Integer delay;

    /**
     * 保存间隔
     */
    @TableField(value = "save_interval")
    private Integer saveInterval;
}
