package com.brademex.dc.fetch.model;

import lombok.Data;

/**
 * JSON body of /startup and /shutdown: error_code 0 is success, 1 comes with error_msg.
 */
@Data
public class ApiResponse {

    private int error_code;

    private String error_msg;

}
