/*
 * Builds the query, resources and paging parameters for a remote store request. Conditions sit in
 * a nested query object reached by a dot-separated path: pathQuery walks or creates one JSONObject
 * per path piece, and the chosen QueryType's handler writes its operator key (eq, notEq, in,
 * notIn, has or sorted) into that node. Resource fields follow the same path idea in nested
 * arrays, where each level lists field names and single-key objects that open the next level. Path
 * pieces that match an operator key are refused, so a path node never shares a name with one, and
 * getParams sends only non-empty containers.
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

public class WtbStoreParameter implements RemoteRequestUtils.IRemoteQueryParameter {
    private Integer page;
    private Integer count;
    /**
     * Top-level resource list: strings are field names, and a single-key object maps a
     * sub-resource name to its own list of the same shape.
     */
    private JSONArray resources;
    private JSONObject query;
    private static final String PATH_SPLITTER_REGEX = "\\.";

    /**
     * Writes one operator entry into the node the condition path leads to, with args passed
     * unchanged from addQuery.
     */
    private interface QueryHandler {
        void handle(JSONObject parent, Object... args);
    }

    /**
     * Enum names are also reserved as path pieces, compared ignoring case and underscores, as is
     * the "sorted" key that SORT writes, so a condition can never be nested under one.
     */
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
        HAS(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                handleSingleValueQuery(parent, "has", args);
            }
        }),
        SORT(new QueryHandler() {
            @Override
            public void handle(JSONObject parent, Object... args) {
                // Accepts (isAsc) with priority defaulting to 1, or (isAsc, priority); e.g. true,
                // 2 give {"sorted":{"priority":2,"isAsc":true}}. The first argument must be a
                // Boolean and a second an Integer, or the casts throw.
                Integer priority = 1;
                Boolean isAsc = false;
                if (args.length == 1 && (args[0] instanceof Boolean)) {
                    isAsc = (Boolean) args[0];
                } else {
                    isAsc = (Boolean) args[0];
                    priority = (Integer) args[1];
                }
                JSONObject sorted = new JSONObject();
                sorted.put("priority", priority);
                sorted.put("isAsc", isAsc);
                parent.put("sorted", sorted);
            }
        });

        /**
         * Only the first argument is used, stored as its toString form, so EQ with 5 writes
         * "eq":"5"; with no arguments the index access throws.
         */
        protected static void handleSingleValueQuery(JSONObject parent, String key, Object... args) {
            parent.put(key, args[0].toString());
        }

        protected static void handleMultiValueQuery(JSONObject parent, String key, Object[] args) {
            Collection<Object> list = null;
            // A lone Collection becomes the list itself; otherwise each argument is one element,
            // so IN with 1, 2, 3 and IN with a list of 1, 2, 3 both write "in":[1,2,3].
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
        // A null type adds nothing; a null path is passed on and treated by pathQuery as empty.
        if (type == null) {
            return;
        }
        if (this.query == null) {
            this.query = new JSONObject();
        }
        // Must come after the lazy creation above, because pathQuery starts its walk at
        // this.query.
        JSONObject query = pathQuery(path);
        type.getHandler().handle(query, args);
    }

    /**
     * 添加一个资源返回字段信息
     *
     * @param path                path
     * @param resourceFieldNames resourceFieldNames
     */
    public void addResources(String path, String... resourceFieldNames) {
        if (path == null) {
            return;
        }
        if (this.resources == null) {
            this.resources = new JSONArray();
        }

        // Missing levels are created even when no field names follow, so a path alone still adds
        // empty sub-resources.
        JSONArray resources = pathResources(path);
        if (resourceFieldNames == null || resourceFieldNames.length == 0) {
            return;
        }
        for (String resourceFieldName : resourceFieldNames) {
            resources.add(resourceFieldName);
        }
    }

    public WtbStoreParameter() {
    }

    public WtbStoreParameter(String queryJson, String resourcesJson, Integer page, Integer count) {
        // Null text leaves a container null until an add method creates it; non-null text is
        // parsed and throws if malformed.
        if (queryJson != null) {
            this.query = JSONObject.parseObject(queryJson);
        }
        if (resourcesJson != null) {
            this.resources = JSONArray.parseArray(resourcesJson);
        }
        this.setPage(page);
        this.setCount(count);
    }

    public WtbStoreParameter(HttpServletRequest request) {
        this(RequestUtils.getStringParameter(request, "query"), RequestUtils.getStringParameter(request, "resources"), RequestUtils.getIntegerParameter(request, "page"),
                RequestUtils.getIntegerParameter(request, "count"));
    }

    private boolean isValidQueryPathPiece(String pathPiece) {
        if ("sorted".equalsIgnoreCase(pathPiece)) {
            return false;
        }
        for (QueryType queryType : QueryType.values()) {
            // For example, "eq", "In", "not_in" or "notIn" are rejected as path pieces.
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
        // split keeps a lone empty piece, so a null or empty path opens a node under the key ""
        // rather than returning the root; only a dots-only path such as "." splits into nothing
        // and yields query itself.
        String[] pathPieces = path.split(PATH_SPLITTER_REGEX);
        if (pathPieces.length == 0) {
            return query;
        }
        JSONObject current = query;
        for (String pathPiece : pathPieces) {
            // Each piece is checked in turn, e.g. "user.in" fails on "in", and nodes already
            // created for earlier pieces stay in place.
            if (!isValidQueryPathPiece(pathPiece)) {
                throw new IllegalArgumentException("不能在查询内容下添加内容");
            }
            // Reusing an existing object node lets conditions merge, e.g. EQ on "user.age" then on
            // "user.name" share one user node; a non-object value under the piece is a conflict.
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

    // Walks the dot-separated path through the nested resource arrays, creating missing entries
    private JSONArray pathResources(String path) {
        if (path == null) {
            path = "";
        }
        // An empty path likewise yields one empty piece and opens a sub-resource named ""; only a
        // dots-only path returns the top-level list.
        String[] pathPieces = path.split(PATH_SPLITTER_REGEX);
        if (pathPieces.length == 0) {
            return resources;
        }

        JSONArray current = resources;
        for (String pathPiece : pathPieces) {

            JSONObject foundSubResource = null;
            // Scans the whole level and keeps the last object holding the piece; string entries
            // are passed over.
            for (int i = 0; i < current.size(); i++) {
                Object obj = current.get(i);
                if (obj instanceof JSONObject) {
                    JSONObject subResource = (JSONObject) obj;
                    if (subResource.containsKey(pathPiece)) {
                        foundSubResource = subResource;
                    }
                }
            }

            // e.g. addResources("author", "name") on an empty list gives [{"author":["name"]}].
            if (foundSubResource == null) {
                foundSubResource = new JSONObject();
                foundSubResource.put(pathPiece, new JSONArray());
                current.add(foundSubResource);
            }

            current = foundSubResource.getJSONArray(pathPiece);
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

        // Empty containers are left out as well as null ones, while page and count are put in as
        // Integers rather than strings.
        if (resources != null && resources.size() > 0) {
            result.put("resources", resources.toJSONString());
        }
        if (query != null && query.size() > 0) {
            result.put("query", query.toJSONString());
        }
        return result;
    }
}
