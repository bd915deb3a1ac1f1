/*
 * Builds query and paging parameters for a remote tool request. addQuery walks a dot-separated
 * path through query with pathQuery, creating one JSONObject for each missing piece, and the
 * chosen QueryType's handler then writes one operator key (eq, notEq, in, notIn, like or sorted)
 * into the node reached. Path pieces matching an operator name are refused, and getParams sends
 * page and count as values and query as a JSON string only when it has entries.
 */
package com.fy.basejar.remote.parameter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fy.basejar.remote.util.RemoteRequestUtils;
import com.fy.toolhelper.util.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WtbToolParameter implements RemoteRequestUtils.IRemoteQueryParameter {
    private Integer page;
    private Integer count;
    private JSONObject query;
    private static final String PATH_SPLITTER_REGEX = "\\.";

    private interface QueryHandler {
        void handle(JSONObject parent, Object... args);
    }

    public enum QueryType {
        EQ(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleSingleValueQuery(parent, "eq", args);
            }
        }),
        NOT_EQ(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleSingleValueQuery(parent, "notEq", args);
            }
        }),
        IN(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleMultiValueQuery(parent, "in", args);
            }
        }),
        NOT_IN(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleMultiValueQuery(parent, "notIn", args);
            }
        }),
        LIKE(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleSingleValueQuery(parent, "like", args);
            }
        }),
        /**
         * Writes a single value as a string, e.g. SORTED with true gives "sorted":"true".
         */
        SORTED(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleSingleValueQuery(parent, "sorted", args);
            }
        });

        /**
         * Only the first argument is used, as a string; calling with no arguments throws an index
         * exception.
         */
        protected static void handleSingleValueQuery(JSONObject parent, String key, Object... args) {
            parent.put(key, args[0].toString());
        }

        protected static void handleMultiValueQuery(JSONObject parent, String key, Object[] args) {
            Collection<Object> list = null;
            // A lone Collection is sent as it is; otherwise the arguments are gathered one by one,
            // so IN with "a", "b" writes "in":["a","b"].
            if (args.length == 1 && (args[0] instanceof Collection)) {
                list = (Collection) args[0];
            } else {
                list = new ArrayList<>(args.length);
                for (Object arg : args) {
                    list.add(arg);
                }
            }
            parent.put(key, JSONArray.toJSON(list));
        }

        private final QueryHandler handler;

        QueryType(QueryHandler handler) {
            this.handler = handler;
        }

        public QueryHandler getHandler() {
            return handler;
        }
    }


    public void setPage(Integer page) {
        this.page = page;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * 添加一个搜索条件
     *
     * @param path
     * @param type
     * @param args
     */
    public void addQuery(String path, QueryType type, Object... args) {
        if (type == null) {
            return;
        }
        // Created before pathQuery runs, because the walk begins at this.query.
        if (this.query == null) {
            this.query = new JSONObject();
        }
        JSONObject query = pathQuery(path);
        type.getHandler().handle(query, args);
    }

    public WtbToolParameter() {
    }

    public WtbToolParameter(String queryJson, Integer page, Integer count) {
        // Null text keeps query null until addQuery creates it; other text is parsed and throws if
        // malformed.
        if (queryJson != null) {
            this.query = JSONObject.parseObject(queryJson);
        }
        this.setPage(page);
        this.setCount(count);
    }

    public WtbToolParameter(HttpServletRequest request) {
        this(RequestUtils.getStringParameter(request, "query"), RequestUtils.getIntegerParameter(request, "page"),
                RequestUtils.getIntegerParameter(request, "count"));
    }

    /**
     * Every key a handler writes matches an enum name under this comparison, so a path node never
     * takes an operator's key.
     */
    private boolean isValidQueryPathPiece(String pathPiece) {
        for (QueryType queryType : QueryType.values()) {
            // Rejected ignoring case and underscores, so "like", "Sorted" or "notIn" cannot be used
            // as a path piece.
            if (pathPiece.replace("_", "").equalsIgnoreCase(queryType.name().replace("_", ""))) {
                return false;
            }
        }
        return true;
    }

    // Walks the dot-separated path through the query, creating missing nodes
    private JSONObject pathQuery(String path) {
        if (path == null) {
            path = "";
        }
        // split keeps a lone empty piece, so a null or empty path opens a node under the key "";
        // only a dots-only path such as "." yields query itself.
        String[] pathPieces = path.split(PATH_SPLITTER_REGEX);
        if (pathPieces.length == 0) {
            return query;
        }
        JSONObject current = query;
        for (String pathPiece : pathPieces) {
            if (!isValidQueryPathPiece(pathPiece)) {
                throw new IllegalArgumentException("不能在查询内容下添加内容");
            }
            // An existing object node is reused so conditions on sibling keys merge; a non-object
            // value under the piece is a conflict and throws.
            Object obj = current.get(pathPiece);
            if (obj == null) {
                current.put(pathPiece, new JSONObject());
                current = current.getJSONObject(pathPiece);
            } else {
                if (!(obj instanceof JSONObject)) {
                    throw new IllegalArgumentException("[" + path + "]中[" + pathPiece + "]已存在查询内容:" + obj);
                }
                current = (JSONObject) obj;
            }
        }
        return current;
    }


    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> result = new HashMap<>();
        if (page != null) {
            result.put("page", page);
        }
        if (count != null) {
            result.put("count", count);
        }

        // An empty query is omitted, so a query parsed from "{}" sends no query parameter.
        if (query != null && query.size() > 0) {
            result.put("query", query.toJSONString());
        }
        return result;
    }
}
