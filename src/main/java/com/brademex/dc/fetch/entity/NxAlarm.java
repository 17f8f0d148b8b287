/*
 * Holds one alarm record with start, end, confirmation and removal details, mapped by
 * MyBatis-Plus, with Lombok-generated accessors, equals, hashCode and toString.
 */
package com.brademex.dc.fetch.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class NxAlarm {

    /**
     * No id type is given, so how this key is filled on insert depends on MyBatis-Plus's global id
     * setting.
     */
    @TableId(value = "id")
    private Long id;

    @TableField(value = "system_type")
    private String systemType;

    @TableField(value = "serial_no")
    private String serialNo;

    @TableField(value = "point_guid")
    private String pointGuid;

    @TableField(value = "msg_type")
    private Integer msgType;

    @TableField(value = "start_time")
    private LocalDateTime startTime;

    private String snapshot;

    private String content;

    private String suggestion;

    @TableField(value = "alarm_level")
    private Integer alarmLevel;

    @TableField(value = "alarm_type")
    private Integer alarmType;

    @TableField(value = "end_time")
    private LocalDateTime endTime;

    @TableField(value = "recover_snapshot")
    private String recoverSnapshot;

    @TableField(value = "confirm_time")
    private LocalDateTime confirmTime;

    @TableField(value = "confirm_by")
    private String confirmBy;

    @TableField(value = "confirm_description")
    private String confirmDescription;

    @TableField(value = "remove_time")
    private LocalDateTime removeTime;

    @TableField(value = "remove_by")
    private String removeBy;

    @TableField(value = "remove_description")
    private String removeDescription;

}
