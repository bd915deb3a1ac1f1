/*
 * Converts HTTP request parameters into an ISqlParameter. A JSON "query" string becomes a tree of
 * ISqlQuery conditions, and page, count and offset become pagination. adapt runs query and then
 * setPagination, and both write into the one SqlParameter each instance holds. The query JSON maps
 * property names to objects of condition type and value; visitQuery walks it recursively and joins
 * the conditions with and/or, handling "_and" and "_or" subtrees after the plain keys. Before a
 * value reaches its QueryType handler, setQuery passes it through the PropertyFilterTask
 * registered for that property name with filter(), for example to turn strings into enum
 * constants.
 */
package com.fy.basejar.tool;

import com.alibaba.fastjson.JSONObject;
import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlQuery;
import com.fy.toolhelper.util.FormatUtils;
import com.fy.toolhelper.util.RequestUtils;
import com.fy.toolhelper.util.ValidateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * <b>SqlParameter与前端接口的适配类, 基于fastjson开发.</b>
 * SqlParameter处理web页面的输入参数
 * </pre>
 *
 */
public class SqlParameterWebAdaptor {
    /**
     * @return a new instance
     */
    public static SqlParameterWebAdaptor getInstance() {
        // Each call builds a new adaptor with its own parameter and its own filter maps, so
        // filters registered on one instance do not affect another.
        return new SqlParameterWebAdaptor();
    }

    /**
     * 注册属性过滤器
     * <p>
     * 将外部复杂的属性过滤器注册到该类中, 并创建一个过滤任务<br>
     * 在型别转换时执行过滤<br>
     * </p>
     * <p>
     * 对于常量属性, 在加载前端JSON分析时进行型别置换<br>
     * </p>
     * <p>
     * 该方法只生成当前类的过滤Task, 适于外部过滤器以lambda表达式注入的情况<br>
     * </p>
     *
     * @param propertyName 属性名称
     * @param typeClass    属性型别Class
     * @param filter       属性过滤器
     * @return SqlParameterWebAdaptor
     */
    public SqlParameterWebAdaptor filter(String propertyName, Class<?> typeClass, PropertyFilter filter) {
        // The filter is stored by type, so later two-argument filter calls can look it up. The
        // task is stored by property name and replaces any earlier task for that name.
        registerPropertyFilter(typeClass, filter);
        addPropertyFilterTask(propertyName, generatePropertyFilterTask(typeClass, filter));
        return this;
    }

    /**
     * 注册属性过滤器
     * <p>
     * 将外部复杂的属性过滤器注册到该类中, 并创建一个过滤任务<br>
     * 在型别转换时执行过滤<br>
     * </p>
     * <p>
     * 对于常量属性, 在加载前端JSON分析时进行型别置换<br>
     * </p>
     * <p>
     * 该Task通过通过已注册的PropertyFilter获得Task<br>
     * </p>
     *
     * @param propertyName 属性名称
     * @param typeClass    属性型别Class
     * @return SqlParameterWebAdaptor
     */
    public SqlParameterWebAdaptor filter(String propertyName, Class<?> typeClass) {
        // getPropertyFilter tries the exact class first and then any registered supertype. For an
        // enum class that has nothing registered directly, this resolves to the Enum entry the
        // constructor puts in.
        return filter(propertyName, typeClass, getPropertyFilter(typeClass));
    }

    /**
     * 从HttpServletRequest中设置分页<br>
     * 使用page, count和offset参数
     *
     * @param request HttpServletRequest
     * @return SqlParameterWebAdaptor
     */
    public SqlParameterWebAdaptor setPagination(HttpServletRequest request) {
        // A parameter missing from the request comes through as null, and the private
        // setPagination then uses its default for it.
        setPagination(RequestUtils.getIntegerParameter(request, PAGE_PARAM_KEY),
                RequestUtils.getIntegerParameter(request, COUNT_PARAM_KEY),
                RequestUtils.getIntegerParameter(request, OFFSET_PARAM_KEY));
        return this;
    }

    /**
     * 从JSONString中设置Query条件对象
     *
     * @param queryJsonStr
     * @return SqlParameterWebAdaptor
     */
    public SqlParameterWebAdaptor query(String queryJsonStr) {
        // When the string fails validateString, nothing is parsed and the parameter is left
        // unchanged.
        if (!ValidateUtils.validateString(queryJsonStr)) {
            return this;
        }
        query(JSONObject.parseObject(queryJsonStr));
        return this;
    }

    /**
     * Returns the instance's shared parameter object rather than a copy, so it reflects every
     * query and pagination call made so far.
     */
    public ISqlParameter getParameter() {
        return parameter;
    }

    /**
     * 从HttpServletRequest中转换为ISqlParameter<br>
     * 含Query, 分页
     *
     * @param request HttpServletRequest
     * @return ISqlParameter
     */
    public ISqlParameter adapt(HttpServletRequest request) {
        // Conditions are added first and pagination second, both on the same parameter object that
        // is returned.
        query(RequestUtils.getStringParameter(request, QUERY_PARAM_KEY));
        setPagination(request);
        return getParameter();
    }

    /**
     * <p>
     * 属性过滤器接口类<br>
     * 负责属性转换<br>
     * </p>
     *
     * @see PropertyFilter#filterType(String, Class, String)
     */
    public static interface PropertyFilter {
        /**
         * 属性转换方法接口
         * <p>
         * 转换属性类型<br>
         * </p>
         *
         * @param targetClass    属性型别Class
         * @param propertyStrVal 属性
         * @return Object
         */
        public Object filterType(String propertyName, Class<?> targetClass, String propertyStrVal);
    }

    /**
     * <p>
     * 枚举属性过滤器<br>
     * 负责将属性转换为枚举对象<br>
     * </p>
     */
    public static class EnumPropertyFilter implements PropertyFilter {
        /**
         * Stateless, so one instance is shared; the constructor registers it under Enum.class.
         */
        private static final EnumPropertyFilter SINGLETON = new EnumPropertyFilter();

        /**
         * 将枚举属性转换为枚举对象+数组
         * <p>
         * 枚举对象不存在时抛IllegalArgumentException
         * </p>
         *
         * @param propertyName
         * @param targetClass
         * @param propertyStrVal
         * @return Object
         */
        @Override
        public Object filterType(String propertyName, Class<?> targetClass, String propertyStrVal) {
            // For a target type that is not an enum, the raw string is returned unchanged.
            if (!Enum.class.isAssignableFrom(targetClass)) {
                return propertyStrVal;
            }
            // A JSON-array string such as ["A","B"] gives two names, and a plain "A" gives one.
            List<String> asStrList = FormatUtils.arrayStr2List(propertyStrVal, true);
            List<Enum<?>> result = new ArrayList<>(asStrList.size());
            for (String strVal : asStrList) {
                // A null result means no constant matches the name, so the whole condition fails
                // with an exception.
                Enum<?> enumVal = FormatUtils.enumStrToEnum(strVal, targetClass);
                if (enumVal == null) {
                    throw new IllegalArgumentException(
                            String.format(
                                    "搜索参数中常量属性[%s]没有名称为[%s]的枚举量",
                                    targetClass, strVal));
                }
                result.add(enumVal);
            }
            // An array keeps its list form even with one value, as in and notIn need
            if (result.size() == 1 && !propertyStrVal.trim().startsWith("[")) {
                return result.get(0);
            } else {
                return result;
            }
        }
    }

    /**
     * <font color="red">TODO 扩展查询类型</font>
     * <p>
     * Query查询条件
     * </p>
     */
    public static enum QueryType {
        /**
         * Each constant binds a handler that builds the condition from the property name and a
         * value that has already been filtered. The parameter argument is used only by SORTED.
         */
        EQ((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).eq(valueObj)),
        NOTEQ((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).notEq(valueObj)),
        /**
         * Turns '*' into the SQL wildcard, so "ab*" becomes like "ab%".
         */
        LIKE((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).like(valueObj.toString().replace('*', '%'))),
        /**
         * Needs a List. A JSON array parsed by fastjson is one, but an enum filter given a single
         * unbracketed name returns one constant, which is rejected here.
         */
        IN((propertyName, valueObj, parameter) -> {
            if (valueObj instanceof List) {
                return SqlParameter.Query.to(propertyName).in((List) valueObj);
            } else
                throw new IllegalArgumentException("in条件值为数组格式, 如: [\"a\", \"b\", \"c\"]");
        }),
        NOTIN((propertyName, valueObj, parameter) -> {
            if (valueObj instanceof List) {
                return SqlParameter.Query.to(propertyName).notIn((List) valueObj);
            } else
                throw new IllegalArgumentException("notIn条件值为数组格式, 如: [\"a\", \"b\", \"c\"]");
        }),
        /**
         * Only the first two elements are used as the range bounds. A list with fewer than two
         * elements makes get throw.
         */
        BETWEEN((propertyName, valueObj, parameter) -> {
            if (valueObj instanceof List) {
                List<?> rangeList = (List<?>) valueObj;
                return SqlParameter.Query.to(propertyName).between(rangeList.get(0), rangeList.get(1));
            } else
                throw new IllegalArgumentException("between条件值为两个成员的数组格式, 如: [\"a\", \"b\"]");
        }),
        LESSTHAN((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).lessThan(valueObj)),
        NOTLESSTHAN((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).notLessThan(valueObj)),
        GREATERTHAN((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).greaterThan(valueObj)),
        NOTGREATERTHAN((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).notGreaterThan(valueObj)),

        /**
         * The value is ignored; only the property name matters.
         */
        ISNULL((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).isNull()),
        ISNOTNULL((propertyName, valueObj, parameter) -> SqlParameter.Query.to(propertyName).isNotNull()),

        /**
         * Records an ordering instead of a condition, passing true for "asc" in any case and false
         * for any other value. It returns null, so visitQuery leaves it out of the condition tree.
         */
        SORTED((propertyName, valueObj, parameter) -> {
            if ("asc".equalsIgnoreCase(valueObj.toString())) {
                parameter.markOrderBy(propertyName, true);
            } else {
                parameter.markOrderBy(propertyName, false);
            }
            return null;
        });

        /**
         * 生成查询条件
         */
        private final QueryHandler handler;

        private QueryType(QueryHandler handler) {
            this.handler = handler;
        }

        public ISqlQuery query(String propertyName, Object valueObj, ISqlParameter parameter) {
            return handler.handle(propertyName, valueObj, parameter);
        }

        /**
         * 模糊的将String转成枚举类
         * 会移除_ -
         *
         * @param name
         * @return QueryType
         */
        public static QueryType fuzzyValueOf(String name) {
            try {
                // Underscores and hyphens are removed and the result is upper-cased, so "not_eq"
                // maps to NOTEQ and "greater-than" to GREATERTHAN. An unknown name is rethrown
                // with a message about the query JSON.
                return valueOf(name.replaceAll("_|-", "").toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("查询类型[%s]不存在, 请检查查询JSON!", name));
            }
        }

    }

    /**
     * query结构解析
     *
     * @param queryJson
     * @return ISqlParameter
     */
    private ISqlParameter query(JSONObject queryJson) {
        // The top level is joined with AND unless "_or" is its only key. For example,
        // {"_or":{"a":{"eq":1},"b":{"eq":2}}} gives a=1 OR b=2.
        boolean isAnd = true;
        if (queryJson.size() == 1 && queryJson.containsKey(QUERY_OR_KEY)) {
            isAnd = false;
            queryJson = queryJson.getJSONObject(QUERY_OR_KEY);
        }
        ISqlQuery query = visitQuery(queryJson, isAnd);
        // A null result, for example when only SORTED entries were present, leaves the parameter
        // without a new query.
        if (query != null) {
            parameter.query(query);
        }
        return parameter;
    }

    /**
     * 设置分页
     * <p>
     * page默认是1
     * </p>
     * <p>
     * count默认是20
     * </p>
     * <p>
     * offset默认是0
     * </p>
     *
     * @param page
     * @param count
     * @param offset
     * @return ISqlParameter
     */
    private ISqlParameter setPagination(Integer page, Integer count, Integer offset) {
        // With every argument null, this gives page 1, count 20 and offset 0.
        int pageInt = 1;
        int countInt = 20;
        int offsetInt = 0;
        if (page != null) {
            pageInt = page;
        }
        if (count != null) {
            countInt = count;
        }
        if (offset != null) {
            offsetInt = offset;
        }
        parameter.setPagination(pageInt, countInt, offsetInt);
        return parameter;
    }

    /**
     * 遍历查询条件JSON树, 进行递归转换
     *
     * @param queryJson 带转换JSONObject
     * @param isAnd     上一层的and or or
     * @return ISqlQuery
     */
    private ISqlQuery visitQuery(JSONObject queryJson, boolean isAnd) {
        // Holds the left-folded condition for this level. Keys starting with "_", including "_and"
        // and "_or", are skipped here and handled after the loop.
        ISqlQuery sameGroupQuery = null;
        for (String key : queryJson.keySet()) {
            if (key.startsWith("_")) {
                continue;// 带下划线_的key将最后处理
            }
            Object conditionObj = queryJson.get(key);
            // A property whose value is not a JSON object, such as {"a":1}, is silently ignored.
            if (!(conditionObj instanceof JSONObject)) {
                continue;
            }
            JSONObject conditionJson = (JSONObject) conditionObj;
            if (conditionJson == null || conditionJson.isEmpty()) {
                continue;
            }
            // Each condition type under one property becomes its own query, joined by this level's
            // and/or. For example, {"age":{"notLessThan":18,"lessThan":65}} at an AND level gives
            // both bounds joined with AND.
            for (String condition : conditionJson.keySet()) {
                ISqlQuery query = setQuery(key, condition, conditionJson.get(condition));
                if (query == null) {
                    continue;
                }
                if (sameGroupQuery == null) {
                    sameGroupQuery = query;
                } else {
                    sameGroupQuery = setRelation(sameGroupQuery, query, isAnd);
                }
            }
        }
        // The "_and" subtree is built with AND inside and attached with AND. The "_or" subtree
        // below is built with OR inside but is also attached with AND. For example,
        // {"a":{"eq":1},"_or":{"b":{"eq":2},"c":{"eq":3}}} and-s a=1 with the OR of b=2 and c=3.
        if (queryJson.containsKey(QUERY_AND_KEY)) {
            sameGroupQuery = setRelation(sameGroupQuery,
                    visitQuery(queryJson.getJSONObject(QUERY_AND_KEY), true), true);
        }
        if (queryJson.containsKey(QUERY_OR_KEY)) {
            sameGroupQuery = setRelation(sameGroupQuery,
                    visitQuery(queryJson.getJSONObject(QUERY_OR_KEY), false), true);
        }
        return sameGroupQuery;
    }

    /**
     * 将每一个JSONObject升级成属性Query
     * <p>
     * 属性Query
     * <p>
     * 实际的Query语句
     * <p>
     * 使用PropertyFilterTask处理型别
     * </p>
     * <p>
     * 以QueryType分类的属性值组装
     * </p>
     * <p>
     * arg1位queryType, arg2位要查询的值, 通常是JSON数组
     * </p>
     *
     * @param propertyName 属性名称
     * @param type         查询类型, 如eq==>EQ
     * @param value        某一个属性的值, 通常是JSON数组节点的某一个节点 {} [] String
     * @return ISqlQuery
     */
    private ISqlQuery setQuery(String propertyName, String type, Object value) {
        // Filtering happens only when a task is registered for this exact property name. The value
        // is converted with toString, so a JSON array arrives as its JSON text, which
        // EnumPropertyFilter splits back into a list.
        PropertyFilterTask task = getPropertyFilterTask(propertyName);
        if (task != null && value != null) {
            value = task.filter.filterType(propertyName, task.clazz, value.toString());
        }
        // An unknown condition type throws in fuzzyValueOf before any handler runs.
        return QueryType.fuzzyValueOf(type).query(propertyName, value, parameter);
    }

    /**
     * 连接与或的不同关系对ISqlQuery的影响
     *
     * @param query1
     * @param query2
     * @param isAnd
     * @return ISqlQuery
     */
    private ISqlQuery setRelation(ISqlQuery query1, ISqlQuery query2, boolean isAnd) {
        // A null first query lets the first condition seed the fold: the second query is returned
        // unchanged.
        if (query1 == null) {
            return query2;
        }
        if (isAnd) {
            return query1.and(query2);
        } else {
            return query1.or(query2);
        }
    }

    /**
     * 属性过滤任务
     */
    private static class PropertyFilterTask {
        /**
         * Passed to the filter as its target class.
         */
        private final Class<?> clazz;
        private final PropertyFilter filter;

        public PropertyFilterTask(PropertyFilter filter, Class<?> clazz) {
            this.filter = filter;
            this.clazz = clazz;
        }
    }

    /*==================
     * Filter相关处理
     *==================*/
    /**
     * 按属性名称获取已注册的属性过滤任务
     *
     * @param propertyName 属性名
     * @return PropertyFilterTask
     */
    private PropertyFilterTask getPropertyFilterTask(String propertyName) {
        if (propertyFilterTasks == null) {
            return null;
        } else {
            // A null result means the property has no registered task, and setQuery then uses the
            // value as it came from the JSON.
            return propertyFilterTasks.get(propertyName);
        }
    }

    /**
     * 获取当前存储的属性过滤方法<br>
     * 若父类对象存在, 则使用父类的过滤方法<br>
     *
     * @param clazz
     * @return PropertyFilter
     */
    private PropertyFilter getPropertyFilter(Class<?> clazz) {
        // When no exact match exists, the first assignable class found in HashMap iteration order
        // wins. That order is unspecified if several registered supertypes match.
        if (registeredFilters.containsKey(clazz)) {
            return registeredFilters.get(clazz);
        }
        for (Map.Entry<Class<?>, PropertyFilter> entry : registeredFilters.entrySet()) {
            Class<?> acceptClass = entry.getKey();
            if (acceptClass.isAssignableFrom(clazz)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 注册由外部传入的属性过滤器<br>
     * 同一型别已注册的属性过滤器将被覆盖<br>
     *
     * @param clazz  属性类型Class
     * @param filter 属性过滤器
     * @return void
     */
    private void registerPropertyFilter(Class<?> clazz, PropertyFilter filter) {
        // Replaces any filter already registered for the same class, including the default Enum
        // filter if Enum.class is passed.
        registeredFilters.put(clazz, filter);
    }

    /**
     * 生成属性过滤任务<br>
     *
     * @param clazz  属性类型Class
     * @param filter 属性过滤器
     * @return PropertyFilterTask
     */
    private PropertyFilterTask generatePropertyFilterTask(Class<?> clazz, PropertyFilter filter) {
        return new PropertyFilterTask(filter, clazz);
    }

    /**
     * 以属性名称为key存入属性过滤任务
     *
     * @param propertyName 属性名
     * @param task         属性过滤任务
     * @return void
     */
    private void addPropertyFilterTask(String propertyName, PropertyFilterTask task) {
        // A later registration for the same property name overwrites the earlier task.
        propertyFilterTasks.put(propertyName, task);
    }

    /**
     * 专用构造器<br>
     * 同时会设置缺省的属性过滤方法<br>
     */
    private SqlParameterWebAdaptor() {
        // Registers the enum filter so that filter(name, SomeEnum.class) works without an explicit
        // filter.
        registeredFilters.put(Enum.class, EnumPropertyFilter.SINGLETON);
    }

    /**
     * A single parameter per adaptor; every query, pagination and ordering call writes into it.
     */
    private final ISqlParameter parameter = new SqlParameter();
    private final Map<Class<?>, PropertyFilter> registeredFilters = new HashMap<>();
    private final Map<String, PropertyFilterTask> propertyFilterTasks = new HashMap<>();

    /* 类静态常量类 */
    private static final String QUERY_PARAM_KEY = "query";
    private static final String PAGE_PARAM_KEY = "page";
    private static final String COUNT_PARAM_KEY = "count";
    private static final String OFFSET_PARAM_KEY = "offset";
    /**
     * These keys begin with "_", which is why visitQuery skips underscore keys in its property
     * loop and handles them separately.
     */
    private static final String QUERY_AND_KEY = "_and";
    private static final String QUERY_OR_KEY = "_or";

    /**
     * <font color="red">TODO 扩展查询类型</font>
     * <p>
     * Query查询条件生成器
     * <p>
     * 针对propertyName查询类型type的语句实例化
     * </p>
     * 生成实际的查询条件对象
     */
    private interface QueryHandler {
        /**
         * handle query
         *
         * @param propertyName 属性名
         * @param valueObj     值
         * @param parameter    SqlParameter对象
         * @return ISqlQuery
         */
        ISqlQuery handle(String propertyName, Object valueObj, ISqlParameter parameter);
    }

}
