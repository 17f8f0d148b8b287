/*
 * Supplies the application's Druid connection pool, configured from the spring.datasource
 * properties.
 */
package com.brademex.dc.fetch.config;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DruidConfig {

    /**
     * Spring binds the matching properties onto the returned object, so the pool needs no setters
     * here.
     */
    @ConfigurationProperties(prefix = "spring.datasource")
    @Bean
    public DruidDataSource druidDataSource() {
        return new DruidDataSource();
    }

}
