/*
 * Lets models, which Spring does not create, reach the jOOQ DSLContext and other beans through a
 * static ApplicationContext that Spring sets when it builds Core. Q() runs SQL on a model's @Model
 * table, and M() turns fetched rows, as maps, into models with the shared mapper. Every static
 * call works only after the context has started.
 */
package com.ixlanex.base.core;

import com.ixlanex.base.common.Util;
import com.ixlanex.base.model.BaseModel;
import com.ixlanex.base.model.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.Select;
import org.jooq.SelectQuery;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for the models, which are not beans themselves.
 */
@Component
public class Core implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @Nullable
    public static <T> T getBean(Class<T> clazz) {
        // Returns null when no unique bean of the type exists, since Spring signals that with a
        // BeansException.
        try {
            return context.getBean(clazz);
        } catch (BeansException e) {
            return null;
        }
    }

    public static Query Q() {
        // Each call makes a new Query, and all of them share the one DSLContext bean.
        return new Query(context.getBean(DSLContext.class));
    }

    public static ModelHelper M() {
        return new ModelHelper();
    }

    /**
     * Queries on the table of a model's @Model. Values are always bound as parameters, column
     * names quoted; the finders see live rows only (weight >= 0).
     */
    public static class Query {
        private final DSLContext dsl;

        Query(DSLContext dsl) {
            this.dsl = dsl;
        }

        public SelectQuery<Record> createQuery(Class<? extends BaseModel> clazz, Field<?>... fields) {
            SelectQuery<Record> query = dsl.selectQuery(table(clazz));
            query.addSelect(fields);
            return query;
        }

        @Nullable
        public <T extends BaseModel> T findById(Class<T> clazz, long id) {
            return findByCols(clazz, "id", id);
        }

        @Nullable
        public <T extends BaseModel> T findByCol(Class<T> clazz, String column, Object value) {
            return findByCols(clazz, column, value);
        }

        /**
         * Takes column and value pairs.
         */
        @Nullable
        public <T extends BaseModel> T findByCols(Class<T> clazz, Object... columnsAndValues) {
            SelectQuery<Record> query = createQuery(clazz);
            // Even positions hold column names and odd positions their values;
            // findByCols(UserAuthority.class, "user_id", 7L, "authority_id", 5) adds user_id = 7
            // and authority_id = 5.
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                query.addConditions(DSL.field(DSL.name((String) columnsAndValues[i])).eq(columnsAndValues[i + 1]));
            }
            // Rows with a negative weight count as deleted, so every table the finders read needs
            // a weight column.
            query.addConditions(DSL.field(DSL.name("weight")).ge(0));
            query.addLimit(1);
            Result<Record> result = fetch(query);
            return result.isEmpty() ? null : Core.M().convertMapToModel(result.get(0).intoMap(), clazz);
        }

        public List<Object> executeQueryAndCollectSingleColumn(Select<?> query, String column) {
            return new ArrayList<>(fetch(query).getValues(column));
        }

        /**
         * The first column of the first row, null when there is none.
         */
        @Nullable
        public Object queryScalar(Select<?> query) {
            Result<Record> result = fetch(query);
            return result.isEmpty() ? null : result.get(0).get(0);
        }

        /**
         * Returns the generated id.
         */
        public long insert(Class<? extends BaseModel> clazz, Map<String, Object> values) {
            // Insert and lastID run in one transaction so they share one connection; the generated
            // id is kept per connection, and the connection provider would otherwise hand each
            // statement its own.
            return dsl.transactionResult(configuration -> {
                DSLContext tx = DSL.using(configuration);
                tx.insertInto(table(clazz)).set(fields(values)).execute();
                return tx.lastID().longValue();
            });
        }

        public void update(Class<? extends BaseModel> clazz, long id, Map<String, Object> values) {
            // Matches the id alone, without the finders' weight check, so a row with a negative
            // weight is updated too; an id with no row changes nothing.
            dsl.update(table(clazz)).set(fields(values)).where(DSL.field(DSL.name("id")).eq(id)).execute();
        }

        /**
         * Columns are named as the result set names them, so aliases of plain SQL fields count.
         */
        private Result<Record> fetch(Select<?> query) {
            // Renders the query to SQL with its bind values and runs that as plain SQL, so result
            // columns come from the JDBC metadata rather than from the query's field objects.
            return dsl.fetch(query.getSQL(), query.getBindValues().toArray());
        }

        private static Table<Record> table(Class<?> clazz) {
            // The class must carry @Model; its tableName is quoted as one identifier.
            return DSL.table(DSL.name(clazz.getAnnotation(Model.class).tableName()));
        }

        private static Map<Field<?>, Object> fields(Map<String, Object> values) {
            Map<Field<?>, Object> fields = new LinkedHashMap<>();
            // The LinkedHashMap keeps the caller's column order in the SET list.
            values.forEach((column, value) -> fields.put(DSL.field(DSL.name(column)), value));
            return fields;
        }
    }

    public static class ModelHelper {
        @Nullable
        public <T extends BaseModel> T convertMapToModel(@Nullable Map<String, ?> map, Class<T> clazz) {
            // Jackson coerces text to numbers here, so a Redis hash of strings becomes typed
            // fields.
            return map == null ? null : Util.mapper.convertValue(map, clazz);
        }
    }
}
