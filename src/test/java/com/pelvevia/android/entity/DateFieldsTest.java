/*
 * Reads an Article from JSON with Jackson and writes it back, checking that server date strings
 * survive the round trip.
 */
package com.pelvevia.android.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.junit.Test;

/** Server dates ("yyyy-MM-dd HH:mm:ss") as the beans read and write them, e.g. a stored car cover. */
public class DateFieldsTest {

    /**
     * Unknown JSON properties are ignored, so only the date fields matter here.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Test
    public void aNoonTimeKeepsItsHourThroughReadingAndWriting() throws Exception {
        Article article = mapper.readValue("{\"createTime\":\"2015-03-04 12:30:00\",\"updateTime\":\"0\"}",
                Article.class);
        // An updateTime of "0" is read as no date at all.
        assertNull(article.getUpdateTime());
        JSONObject written = new JSONObject(mapper.writeValueAsString(article));
        // The 12 o'clock hour comes back as 12 after parsing and formatting.
        assertEquals("2015-03-04 12:30:00", written.getString("createTime"));
    }
}
