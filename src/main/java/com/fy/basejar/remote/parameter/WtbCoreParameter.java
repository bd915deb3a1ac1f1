/*
 * Collects filter conditions, returned fields, nested includes, sort order and paging values for a
 * remote query, then flattens them into a map of string request parameters. The add methods create
 * the query, field, extend and sort containers lazily on first use and return early on null or
 * empty arguments, so an untouched part stays null and getParams leaves its key out. Inside query,
 * plain conditions sit at the top level while or, in and between conditions are grouped under
 * nested objects. The containers can also be filled at once from JSON strings, passed directly or
 * read from the same-named request parameters, and later add calls extend them.
 */
package com.fy.basejar.remote.parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.remote.util.RemoteRequestUtils;
import com.fy.toolhelper.util.RequestUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WtbCoreParameter implements RemoteRequestUtils.IRemoteQueryParameter {
    /**
     * These keys name the nested objects inside query that hold the or, in and between conditions,
     * each gathering field/value pairs across calls.
     */
    private static final String QUERY_OR_KEY = "_or";
    private static final String QUERY_IN_KEY = "_in";
    private static final String QUERY_BETWEEN_KEY = "_between";
    /**
     * Values written into each sort entry, e.g. addSort("age", false) stores {"age":"desc"}.
     */
    private static final String SORT_ASC_KEY = "asc";
    private static final String SORT_DESC_KEY = "desc";
    private Integer start;
    private Integer page;
    private Integer count;
    private Boolean debug;
    private String format;
    /**
     * Ordered list of one-key objects mapping a field to asc or desc, so sort priority follows the
     * order in which fields were first added.
     */
    private JSONArray sort;
    private JSONArray field;
    /**
     * Maps an extended field name to the array of its included fields; an entry may hold an empty
     * array.
     */
    private JSONObject extend;
    private JSONObject query;
    private Long gid;
    private String accessToken;

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 添加一个条件
     *
     * @param field 字段
     * @param value 值
     */
    public void addQuery(String field, Object value) {
        // A null field or value adds nothing, and a repeated field overwrites its earlier value.
        if (field == null || value == null) {
            return;
        }
        if (query == null) {
            query = new JSONObject();
        }
        query.put(field, value);
    }

    /**
     * 添加一个“或”条件
     *
     * @param field
     * @param value
     */
    public void addQueryWithOr(String field, Object value) {
        if (field == null || value == null) {
            return;
        }
        if (query == null) {
            query = new JSONObject();
        }

        // Reuses an existing or group so calls accumulate, e.g. two calls give
        // {"_or":{"a":1,"b":2}}.
        JSONObject orQuery = query.getJSONObject(QUERY_OR_KEY);
        if (orQuery == null) {
            orQuery = new JSONObject();
            query.put(QUERY_OR_KEY, orQuery);
        }

        orQuery.put(field, value);
    }

    /**
     * 添加一个in查询条件
     *
     * @param field
     * @param params
     */
    public void addQueryByIn(String field, Collection<?> params) {
        // An empty collection adds nothing, so no empty in-list is written; repeating a field
        // replaces its earlier list.
        if (field == null || params == null || params.isEmpty()) {
            return;
        }
        if (query == null) {
            query = new JSONObject();
        }

        JSONObject inQuery = query.getJSONObject(QUERY_IN_KEY);
        if (inQuery == null) {
            inQuery = new JSONObject();
            query.put(QUERY_IN_KEY, inQuery);
        }

        inQuery.put(field, params);
    }

    public void addQueryByIn(String field, Object... params) {
        // The array is wrapped as a list and passed to the Collection form, so both forms fill the
        // same in group.
        if (field == null || params == null || params.length == 0) {
            return;
        }

        addQueryByIn(field, Arrays.asList(params));
    }

    /**
     * 添加一个between查询条件
     *
     * @param field
     * @param from
     * @param to
     */
    public void addQueryByBetween(String field, Object from, Object to) {
        if (field == null || from == null || to == null) {
            return;
        }
        if (query == null) {
            query = new JSONObject();
        }

        JSONObject betweenQuery = query.getJSONObject(QUERY_BETWEEN_KEY);
        if (betweenQuery == null) {
            betweenQuery = new JSONObject();
            query.put(QUERY_BETWEEN_KEY, betweenQuery);
        }

        // Both bounds are stored as strings, e.g. from 1 and to 10 give
        // {"_between":{"price":["1","10"]}}.
        betweenQuery.put(field, Arrays.asList(from.toString(), to.toString()));
    }

    /**
     * 添加返回字段
     *
     * @param fields
     */
    public void addField(String... fields) {
        if (fields == null || fields.length == 0) {
            return;
        }

        // Fields accumulate across calls and duplicates are kept, since nothing checks what the
        // array already holds.
        if (this.field == null) {
            this.field = new JSONArray();
        }

        for (String field : fields) {
            this.field.add(field);
        }
    }

    /**
     * 添加自嵌套
     *
     * @param extendField extendField
     * @param includes       includes
     */
    public void addExtend(String extendField, String... includes) {
        if (extendField == null) {
            return;
        }
        if (extend == null) {
            extend = new JSONObject();
        }
        // The entry is created before includes are checked, so a call with only extendField still
        // records it with an empty array.
        JSONArray includeFields = extend.getJSONArray(extendField);
        if (includeFields == null) {
            includeFields = new JSONArray();
            extend.put(extendField, includeFields);
        }
        if (includes == null || includes.length == 0) {
            return;
        }
        for (String include : includes) {
            includeFields.add(include);
        }
    }

    /**
     * 设置字段排序
     *
     * @param field
     * @param isAsc
     */
    public void addSort(String field, boolean isAsc) {
        if (field == null) {
            return;
        }
        if (this.sort == null) {
            this.sort = new JSONArray();
        }

        // A field already present keeps its position and only changes direction; a new field is
        // appended after the existing ones.
        for (Object sortFieldObj : this.sort) {
            JSONObject sortField = (JSONObject) sortFieldObj;
            if (sortField.containsKey(field)) {
                sortField.put(field, toIsAscValue(isAsc));
                return;
            }
        }

        JSONObject sortField = new JSONObject();
        sortField.put(field, toIsAscValue(isAsc));
        this.sort.add(sortField);
    }

    @Override
    public Map<String, Object> getParams() throws Exception {
        // Null members produce no key; JSON containers are sent as their JSON text and other
        // values through toString, so every value in the map is a String.
        Map<String, Object> result = new HashMap<>();
        addStringParamInMap(result, "query", query);
        addStringParamInMap(result, "field", field);
        addStringParamInMap(result, "sort", sort);
        addStringParamInMap(result, "extend", extend);

        addStringParamInMap(result, "start", start);
        addStringParamInMap(result, "page", page);
        addStringParamInMap(result, "count", count);
        addStringParamInMap(result, "debug", debug);
        addStringParamInMap(result, "format", format);
        addStringParamInMap(result, "gid", gid);
        addStringParamInMap(result, "accessToken", accessToken);
        return result;
    }

    public WtbCoreParameter() {
    }

    public WtbCoreParameter(String queryJson, String fieldJson, String extendJson, String sortJson, Integer page, Integer count, Integer start, String format, Boolean debug,
                            Long gid, String accessToken) {
        // The JSON strings are parsed as they are, so malformed text makes this constructor throw.
        this.query = JSONObject.parseObject(queryJson);
        this.field = JSONArray.parseArray(fieldJson);
        this.extend = JSONObject.parseObject(extendJson);
        this.sort = JSONArray.parseArray(sortJson);
        this.setPage(page);
        this.setCount(count);
        this.setStart(start);
        this.setFormat(format);
        this.setDebug(debug);
        this.setGid(gid);
        this.setAccessToken(accessToken);
    }

    public WtbCoreParameter(HttpServletRequest request) {
        // Uses the same parameter names that getParams writes, each read with a RequestUtils
        // getter of the matching type.
        this(RequestUtils.getStringParameter(request, "query"), RequestUtils.getStringParameter(request, "field"), RequestUtils.getStringParameter(request, "extend"),
                RequestUtils.getStringParameter(request, "sort"), RequestUtils.getIntegerParameter(request, "page"), RequestUtils.getIntegerParameter(request, "count"),
                RequestUtils.getIntegerParameter(request, "start"), RequestUtils.getStringParameter(request, "format"), RequestUtils.getBooleanParameter(request, "debug"),
                RequestUtils.getLongParameter(request, "gid"), RequestUtils.getStringParameter(request, "accessToken"));
    }

    private String toIsAscValue(boolean isAsc) {
        return isAsc ? SORT_ASC_KEY : SORT_DESC_KEY;
    }

    private void addStringParamInMap(Map<String, Object> params, String key, Object value) {
        if (value == null) {
            return;
        }
        // JSON containers are serialized explicitly with toJSONString rather than relying on
        // toString.
        if (value instanceof JSON) {
            params.put(key, ((JSON) value).toJSONString());
        } else {
            params.put(key, value.toString());
        }
    }
}
