/*
 * jOOQ execute listener that swaps a failed query's SQLException for Spring's translated
 * data-access exception.
 */
package com.ixlanex.base.tx;

import org.jooq.ExecuteContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DefaultExecuteListener;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;

public class JOOQExceptionTranslator extends DefaultExecuteListener {
    @Override
    public void exception(ExecuteContext ctx) {
        // Failures without an SQLException are left unchanged.
        if (ctx.sqlException() != null) {
            SQLDialect dialect = ctx.dialect();
            // A known dialect picks Spring's vendor error-code translator by its Spring database
            // name; otherwise translation relies on SQL state alone.
            SQLExceptionTranslator t = (dialect != null)
                    ? new SQLErrorCodeSQLExceptionTranslator(dialect.thirdParty().springDbName())
                    : new SQLStateSQLExceptionTranslator();
            ctx.exception(t.translate("jOOQ", ctx.sql(), ctx.sqlException()));
        }
    }
}
