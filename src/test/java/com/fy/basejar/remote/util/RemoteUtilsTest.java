/*
 * Pins down the parameter-adding helpers of RemoteRequestUtils and the row and result lookups of
 * RemoteResponseUtils. Nullable adds skip null and empty values, while not-nullable adds throw
 * IllegalArgumentException on them. Each pair differs in whether lists and maps are stored as JSON
 * text or as the same object. The response helpers are expected to answer null, not throw, for a
 * missing row or a result that is not an object.
 */
package com.fy.basejar.remote.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteUtilsTest {

    @Test
    void nullableAddsSkipNullAndEmptyAndKeepJsonTextOrTheObject() throws Exception {
        Map<String, Object> params = new HashMap<>();
        List<Integer> list = Arrays.asList(1, 2);
        Map<String, Object> map = Collections.singletonMap("a", 1);
        RemoteRequestUtils.addNullableParam(params, "v", "x");
        // A null for the existing key "v" is skipped, so "x" stays rather than being removed.
        RemoteRequestUtils.addNullableParam(params, "v", (Object) null);
        RemoteRequestUtils.addNullableParam(params, "list", list);
        // Empty lists and maps are skipped like null, so neither "empty" nor "emptyMap" appears.
        RemoteRequestUtils.addNullableParam(params, "empty", Collections.emptyList());
        RemoteRequestUtils.addNullableParam(params, "map", map);
        RemoteRequestUtils.addNullableParam(params, "emptyMap", Collections.emptyMap());
        RemoteRequestUtils.addNullableParamOriginal(params, "listObj", list);
        RemoteRequestUtils.addNullableParamOriginal(params, "mapObj", map);
        // The original-object variant skips null as well.
        RemoteRequestUtils.addNullableParamOriginal(params, "none", (List<?>) null);

        assertEquals("x", params.get("v"));
        assertEquals("[1,2]", params.get("list"));
        assertEquals("{\"a\":1}", params.get("map"));
        assertSame(list, params.get("listObj"));
        assertSame(map, params.get("mapObj"));
        // Five keys remain: v, list, map, listObj and mapObj.
        assertEquals(5, params.size());
        // Given no supplier, the nullable getter answers null while the not-nullable one answers
        // an empty map; given a supplier, its own map is returned as the same instance.
        assertNull(RemoteRequestUtils.getNullableQueryParams(null));
        assertTrue(RemoteRequestUtils.getNotNullableQueryParams(null).isEmpty());
        assertSame(params, RemoteRequestUtils.getNotNullableQueryParams(() -> params));
    }

    @Test
    void notNullableAddsRefuseNullAndEmptyAndLeaveTheMapAsItWas() {
        Map<String, Object> params = new HashMap<>();
        List<Integer> list = Arrays.asList(1, 2);
        RemoteRequestUtils.addNotNullableParam(params, "v", (Object) 1);
        RemoteRequestUtils.addNotNullableParam(params, "list", list);
        RemoteRequestUtils.addNotNullableParam(params, "map", Collections.singletonMap("a", 1));
        RemoteRequestUtils.addNotNullableParamOriginal(params, "listObj", list);

        // Each refusal throws before writing, so the keys already added keep their earlier values,
        // as checked below.
        assertThrows(IllegalArgumentException.class, () -> RemoteRequestUtils.addNotNullableParam(params, "v", (Object) null));
        assertThrows(IllegalArgumentException.class, () -> RemoteRequestUtils.addNotNullableParam(params, "list", Collections.emptyList()));
        assertThrows(IllegalArgumentException.class, () -> RemoteRequestUtils.addNotNullableParam(params, "map", Collections.emptyMap()));
        assertThrows(IllegalArgumentException.class, () -> RemoteRequestUtils.addNotNullableParamOriginal(params, "map", (Map<?, ?>) null));
        // An empty map fails assertParamNotEmpty with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RemoteRequestUtils.assertParamNotEmpty(new HashMap<>(), "empty"));
        assertEquals(1, params.get("v"));
        assertEquals("[1,2]", params.get("list"));
        assertEquals("{\"a\":1}", params.get("map"));
        assertSame(list, params.get("listObj"));
        // Only the four successful adds are present: v, list, map and listObj.
        assertEquals(4, params.size());
    }

    @Test
    void safeGetRowAnswersNullOutOfRange() {
        JSONObject result = JSONObject.parseObject("{\"rows\":[{\"id\":1},{\"id\":2}]}");

        // Index 1 picks the second row, whose id is 2.
        assertEquals(2, RemoteResponseUtils.safeGetRow(result, 1).getIntValue("id"));
        // An index equal to the row count, a negative index and a missing "rows" all answer null.
        assertNull(RemoteResponseUtils.safeGetRow(result, 2));
        assertNull(RemoteResponseUtils.safeGetRow(result, -1));
        assertNull(RemoteResponseUtils.safeGetRow(new JSONObject(), 0));
    }

    @Test
    void safeGetResultDescendsToTheInnermostObject() {
        // Nested "result" objects are followed down while the inner one is an object again.
        assertEquals(JSONObject.parseObject("{\"a\":1}"), RemoteResponseUtils.safeGetResult(JSONObject.parseObject("{\"result\":{\"result\":{\"a\":1}}}")));
        // Descent stops when the inner "result" is not an object, so {"result":true} itself is
        // returned.
        assertEquals(JSONObject.parseObject("{\"result\":true}"), RemoteResponseUtils.safeGetResult(JSONObject.parseObject("{\"result\":{\"result\":true}}")));
        // A top-level "result" that is a string answers null.
        assertNull(RemoteResponseUtils.safeGetResult(JSONObject.parseObject("{\"result\":\"ok\"}")));
    }
}
