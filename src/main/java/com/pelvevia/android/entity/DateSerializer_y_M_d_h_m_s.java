/*
 * Plugs into Jackson so that a Date is written as one JSON string in a fixed pattern.
 */
package com.pelvevia.android.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates as "yyyy-MM-dd HH:mm:ss", the form DateDserializer_y_M_d_h_m_s reads.
 */
public class DateSerializer_y_M_d_h_m_s extends JsonSerializer<Date>
{

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
	{
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the JVM's default time zone, so dates are written in local time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jgen.writeString(formatter.format(value));
	}

}
