/*
 * Builds the jOOQ DSLContext that Core's queries run through, on the application's DataSource in
 * the MariaDB dialect, and registers the library's components and MyBatis mappers.
 */
package com.ixlanex.base;

import com.ixlanex.base.tx.JOOQExceptionTranslator;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DataSourceConnectionProvider;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultExecuteListenerProvider;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The library's Spring configuration: an application imports it and provides the DataSource.
 */
@Configuration
@ComponentScan("com.ixlanex.base")
@MapperScan("com.ixlanex.base.mapper")
public class BaseConfiguration {
    @Bean
    public DSLContext dslContext(DataSource dataSource) {
        DefaultConfiguration configuration = new DefaultConfiguration();
        // Each statement borrows a connection from the DataSource and gives it back, so work
        // spanning several statements needs a transaction to share one.
        configuration.set(new DataSourceConnectionProvider(dataSource));
        configuration.set(SQLDialect.MARIADB);
        // Turns failing statements into Spring DataAccessExceptions, as CommonTest checks with
        // BadSqlGrammarException.
        configuration.set(new DefaultExecuteListenerProvider(new JOOQExceptionTranslator()));
        return DSL.using(configuration);
    }
}
