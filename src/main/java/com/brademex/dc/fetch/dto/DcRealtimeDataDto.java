package com.brademex.dc.fetch.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One realtime cache entry: the Redis key and its JSON text.
 */
@Data
@AllArgsConstructor
public class DcRealtimeDataDto {

    private String key;

    private String value;

}
