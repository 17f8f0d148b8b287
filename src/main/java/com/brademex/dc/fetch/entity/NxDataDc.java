/*
 * Maps one stored point reading for MyBatis-Plus: id is the key column, point_guid is named
 * explicitly, and tag, value and timestamp map by field name.
 */
package com.brademex.dc.fetch.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A row of the monthly table nx_data_dc_yyyy_MM.
 */
@Data
public class NxDataDc {

    @TableId(value = "id")
    private Long id;

    @TableField(value = "point_guid")
    private String pointGuid;

    private String tag;

    private String value;

    private LocalDateTime timestamp;

}
