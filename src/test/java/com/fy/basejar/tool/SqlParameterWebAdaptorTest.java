/*
 * Checks the SQL text and bound values that SqlParameterWebAdaptor builds from a request's "query"
 * JSON and paging parameters, comparing the built parameter's toString, which prints the clause
 * followed by its value list. Every request goes through a filter making "gender" a Gender enum
 * property, so values for it must name a constant.
 */
package com.fy.basejar.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class SqlParameterWebAdaptorTest {

    enum Gender {
        MALE, FEMALE
    }

    private static String adapt(String queryJson) {
        return adapt(new MockHttpServletRequest(), queryJson);
    }

    private static String adapt(MockHttpServletRequest request, String queryJson) {
        request.addParameter("query", queryJson);
        // Adapts the whole request, so paging parameters on it are applied along with the query.
        return SqlParameterWebAdaptor.getInstance().filter("gender", Gender.class).adapt(request).toString();
    }

    @Test
    void queryTypesBecomeConditionsOrderAndDefaultPaging() {
        // Stars in a like value become %, "sorted" accepts any case, and with no paging the
        // defaults are LIMIT 20 OFFSET 0.
        assertEquals("WHERE ((((`note` IS NULL AND `city` = ?) AND `name` LIKE ?) AND `id` IN (?, ?)) AND `age` BETWEEN ? AND ?)"
                + " ORDER BY `score` ASC, `created` DESC LIMIT ? OFFSET ? [X, A%b%, 1, 2, 1, 9, 20, 0]",
                adapt("{\"name\":{\"like\":\"A*b*\"},\"age\":{\"between\":[1,9]},\"id\":{\"in\":[1,2]},\"note\":{\"is_null\":true},"
                        + "\"score\":{\"sorted\":\"ASC\"},\"created\":{\"sorted\":\"desc\"},\"city\":{\"eq\":\"X\"}}"));
    }

    @Test
    void givenPagingSkipsWholePagesAndTheOffset() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("page", "3");
        request.addParameter("count", "10");
        request.addParameter("offset", "2");

        // Page 3 of 10 rows with offset 2 skips (3 - 1) * 10 + 2 = 22 rows, so LIMIT 10 OFFSET 22.
        assertEquals("WHERE `age` >= ? LIMIT ? OFFSET ? [18, 10, 22]", adapt(request, "{\"age\":{\"not-less-than\":18}}"));
    }

    @Test
    void andAndOrGroupsNestTheirConditions() {
        // An "_or" group joins its conditions with OR, and an "_and" group nests as its own AND
        // pair.
        assertEquals("WHERE ((`a` = ? AND (`d` < ? AND `e` IS NOT NULL)) AND (`b` = ? OR `c` <> ?)) LIMIT ? OFFSET ? [1, 4, 2, 3, 20, 0]",
                adapt("{\"a\":{\"eq\":1},\"_or\":{\"b\":{\"eq\":2},\"c\":{\"noteq\":3}},\"_and\":{\"d\":{\"lessThan\":4},\"e\":{\"isnotnull\":1}}}"));
        // query() also works without a request's query, taking paging from a request that has
        // none, so the defaults apply.
        assertEquals("WHERE (`b` > ? OR `c` <= ?) LIMIT ? OFFSET ? [2, 3, 20, 0]",
                SqlParameterWebAdaptor.getInstance().query("{\"_or\":{\"b\":{\"greaterThan\":2},\"c\":{\"notGreaterThan\":3}}}")
                        .setPagination(new MockHttpServletRequest()).getParameter().toString());
    }

    @Test
    void filteredEnumPropertiesTakeTheirConstants() {
        // " female" is trimmed and matched regardless of case, binding FEMALE.
        assertEquals("WHERE `gender` NOT IN (?, ?) LIMIT ? OFFSET ? [MALE, FEMALE, 20, 0]", adapt("{\"gender\":{\"notin\":[\"MALE\",\" female\"]}}"));
        assertEquals("WHERE `gender` IN (?) LIMIT ? OFFSET ? [MALE, 20, 0]", adapt("{\"gender\":{\"in\":[\"MALE\"]}}"));
        assertEquals("WHERE `gender` = ? LIMIT ? OFFSET ? [FEMALE, 20, 0]", adapt("{\"gender\":{\"eq\":\"FEMALE\"}}"));
    }

    @Test
    void unknownNamesTypesAndNonArrayValuesAreRefused() {
        // An unknown enum constant, an unknown query type, and in or between values that are not
        // arrays are refused.
        assertThrows(IllegalArgumentException.class, () -> adapt("{\"gender\":{\"eq\":\"OTHER\"}}"));
        assertThrows(IllegalArgumentException.class, () -> adapt("{\"a\":{\"near\":1}}"));
        assertThrows(IllegalArgumentException.class, () -> adapt("{\"a\":{\"in\":1}}"));
        assertThrows(IllegalArgumentException.class, () -> adapt("{\"a\":{\"between\":\"1,2\"}}"));
    }
}
