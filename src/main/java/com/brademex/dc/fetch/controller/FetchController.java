/*
 * Exposes POST endpoints that stop and start the battery listener's thread, returning the
 * listener's ApiResponse unchanged as the response body.
 */
package com.brademex.dc.fetch.controller;

import com.brademex.dc.fetch.listener.BatteryListener;
import com.brademex.dc.fetch.model.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FetchController {

  private static final Logger log = LoggerFactory.getLogger(FetchController.class);

  /**
   * This field is injected by Spring, so a BatteryListener bean must exist for the application
   * context to start.
   */
  @Autowired
  BatteryListener batteryListener;


  @PostMapping("/shutdown")
  public ApiResponse shutdown() {
    log.warn("receive shutdowm command.");
    return batteryListener.stopThread();
  }

  @PostMapping("/startup")
  public ApiResponse startup() {
    log.warn("receive startup command.");
    return batteryListener.startThread();
  }

}
