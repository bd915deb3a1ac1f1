/*
 * Checks how the three parameter builders turn their settings into the values of a request
 * parameter map. The core builder is tested both ways: built up from calls and compared against
 * exact JSON text, and read back from a servlet request. The store and tool builders are checked
 * for dot-path queries that nest into objects, for their extras (resources, sort priority), and
 * for the path checks that throw IllegalArgumentException. Each test makes its own builder, so no
 * state passes between tests.
 */
package com.fy.basejar.remote.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RemoteParameterTest {

    @Test
    void coreParameterSendsEachSettingAsTheCoreExpects() throws Exception {
        WtbCoreParameter parameter = new WtbCoreParameter();
        parameter.addQuery("name", "Ann");
        // Both OR calls are expected to gather under one "_or" object instead of replacing each
        // other.
        parameter.addQueryWithOr("age", 3);
        parameter.addQueryWithOr("city", "X");
        parameter.addQueryByIn("id", 1, 2);
        // The expected JSON holds the between bounds as the strings "1" and "10", unlike the
        // numbers kept under "_in".
        parameter.addQueryByBetween("score", 1, 10);
        parameter.addField("id", "name");
        parameter.addExtend("owner", "name");
        // A second extend for the same key appends to its list, giving owner:[name,age].
        parameter.addExtend("owner", "age");
        parameter.addSort("id", true);
        parameter.addSort("name", true);
        // Sorting "id" again flips it to desc but keeps its first place, so the expected sort is
        // id desc, then name asc.
        parameter.addSort("id", false);
        parameter.setPage(2);
        parameter.setCount(10);

        Map<String, Object> params = parameter.getParams();

        // Both sides are parsed so key order inside the query text does not matter; field, extend
        // and sort below are compared as exact text.
        assertEquals(JSON.parse("{\"name\":\"Ann\",\"_or\":{\"age\":3,\"city\":\"X\"},\"_in\":{\"id\":[1,2]},\"_between\":{\"score\":[\"1\",\"10\"]}}"),
                JSON.parse((String) params.get("query")));
        assertEquals("[\"id\",\"name\"]", params.get("field"));
        assertEquals("{\"owner\":[\"name\",\"age\"]}", params.get("extend"));
        assertEquals("[{\"id\":\"desc\"},{\"name\":\"asc\"}]", params.get("sort"));
        assertEquals("2", params.get("page"));
        assertEquals("10", params.get("count"));
        // Six keys are expected: query, field, extend, sort, page and count, with nothing added
        // beyond what was set.
        assertEquals(6, params.size());
    }

    @Test
    void coreParameterReadsTheRequestUnderTheNamesItSends() throws Exception {
        // The same map feeds the mock request and serves as the expected result, so every name
        // read must come back under the same name.
        Map<String, Object> expected = new HashMap<>();
        expected.put("query", "{\"name\":\"Ann\"}");
        expected.put("field", "[\"id\"]");
        expected.put("extend", "{\"owner\":[]}");
        expected.put("sort", "[{\"id\":\"asc\"}]");
        expected.put("page", "2");
        expected.put("count", "10");
        expected.put("start", "5");
        expected.put("format", "json");
        expected.put("debug", "true");
        expected.put("gid", "9");
        expected.put("accessToken", "t");
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (Map.Entry<String, Object> param : expected.entrySet()) {
            request.addParameter(param.getKey(), (String) param.getValue());
        }

        // Equality with this HashMap holds only if each value stays the request's string, for
        // example page stays "2" rather than 2.
        assertEquals(expected, new WtbCoreParameter(request).getParams());
    }

    @Test
    void storeParameterBuildsDotPathQueriesAndResources() {
        WtbStoreParameter parameter = new WtbStoreParameter();
        // Dot paths nest: "owner.name" with EQ becomes owner:{name:{eq:"Ann"}}.
        parameter.addQuery("owner.name", WtbStoreParameter.QueryType.EQ, "Ann");
        parameter.addQuery("owner.age", WtbStoreParameter.QueryType.IN, Arrays.asList(1, 2));
        // IN (given a list) and NOT_IN (given varargs) on the same path are expected side by side
        // in one owner.age object.
        parameter.addQuery("owner.age", WtbStoreParameter.QueryType.NOT_IN, 3, 4);
        parameter.addQuery("owner.tag", WtbStoreParameter.QueryType.HAS, "x");
        // SORT given only the direction is expected with priority 1; the next call gives priority
        // 2 explicitly.
        parameter.addQuery("created", WtbStoreParameter.QueryType.SORT, true);
        parameter.addQuery("updated", WtbStoreParameter.QueryType.SORT, false, 2);
        parameter.addResources("a.b", "x", "y");
        // Adding "z" under "a" appends to the list that "a.b" already made, giving
        // [{"a":[{"b":["x","y"]},"z"]}].
        parameter.addResources("a", "z");
        parameter.setCount(5);

        Map<String, Object> params = parameter.getParams();

        assertEquals(JSON.parse("{\"owner\":{\"name\":{\"eq\":\"Ann\"},\"age\":{\"in\":[1,2],\"notIn\":[3,4]},\"tag\":{\"has\":\"x\"}},"
                + "\"created\":{\"sorted\":{\"priority\":1,\"isAsc\":true}},\"updated\":{\"sorted\":{\"priority\":2,\"isAsc\":false}}}"),
                JSON.parse((String) params.get("query")));
        assertEquals("[{\"a\":[{\"b\":[\"x\",\"y\"]},\"z\"]}]", params.get("resources"));
        // Unlike the core builder, the store builder keeps count as the Integer 5.
        assertEquals(5, params.get("count"));
        assertEquals(3, params.size());
    }

    @Test
    void storeParameterRefusesQueryTypeNamesAndPathsThroughValues() {
        // The query passed in already sets "a" to the plain value 1.
        WtbStoreParameter parameter = new WtbStoreParameter("{\"a\":1}", null, null, null);

        // A path segment spelled as a query type name, here with odd casing, is refused.
        assertThrows(IllegalArgumentException.class, () -> parameter.addQuery("owner.Not_In", WtbStoreParameter.QueryType.EQ, 1));
        // "a" holds a value rather than an object, so descending through it to "a.b" is refused.
        assertThrows(IllegalArgumentException.class, () -> parameter.addQuery("a.b", WtbStoreParameter.QueryType.EQ, 1));
    }

    @Test
    void toolParameterAddsLikeAndSortedToTheRequestQuery() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("query", "{\"name\":{\"eq\":\"Ann\"}}");
        request.addParameter("page", "2");
        WtbToolParameter parameter = new WtbToolParameter(request);
        // Both additions merge into the query read from the request rather than replacing it.
        parameter.addQuery("title", WtbToolParameter.QueryType.LIKE, "%a%");
        // SORTED keeps only its first value; "ignored" is expected nowhere in the result.
        parameter.addQuery("title", WtbToolParameter.QueryType.SORTED, "asc", "ignored");

        Map<String, Object> params = parameter.getParams();

        assertEquals(JSON.parse("{\"name\":{\"eq\":\"Ann\"},\"title\":{\"like\":\"%a%\",\"sorted\":\"asc\"}}"), JSON.parse((String) params.get("query")));
        // The page read from the request comes back as the Integer 2.
        assertEquals(2, params.get("page"));
        assertEquals(2, params.size());
        // A path ending in "sorted", which "title" now holds as a query entry, is refused.
        assertThrows(IllegalArgumentException.class, () -> parameter.addQuery("title.sorted", WtbToolParameter.QueryType.EQ, 1));
    }
}
