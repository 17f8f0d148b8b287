/*
 * Starts the Spring Boot application and registers every MyBatis mapper interface in the mapper
 * package as a Spring bean.
 */
package com.brademex.dc.fetch;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("com.brademex.dc.fetch.mapper")
public class DataFetchApplication {

    public static void main(String[] args) {
        SpringApplication.run(DataFetchApplication.class, args);
    }

}
