/*
 * Defines the application's RedisTemplate, which uses the injected connection factory and the
 * string serializer for both keys and values.
 */
package com.brademex.dc.fetch.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * Keys, cache values and alarm messages are JSON text and reach Redis as plain strings.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(RedisSerializer.string());
        // Values must already be strings: although the template is typed with Object, writing any
        // other value type fails with a ClassCastException in the string serializer.
        template.setValueSerializer(RedisSerializer.string());
        return template;
    }

}
