/*
 * Enables @Async processing and defines the thread pool named batteryThreadPool, which async
 * methods can select by that name.
 */
package com.brademex.dc.fetch.config;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class ThreadConfiguration {

  private static final Logger log = LoggerFactory.getLogger(ThreadConfiguration.class);

  @Bean(value = "batteryThreadPool")
  public Executor batteryThreadExecutor() {
    log.info("init thread configuration");
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    // Up to 20 threads run tasks, and further tasks wait in a 500-slot queue; threads grow toward
    // 30 only once that queue is full.
    executor.setCorePoolSize(20);
    executor.setMaxPoolSize(30);
    executor.setQueueCapacity(500);
    executor.setThreadNamePrefix("battery-thread-");
    executor.initialize();
    return executor;
  }

}
