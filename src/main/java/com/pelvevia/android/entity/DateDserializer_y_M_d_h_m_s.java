package com.pelvevia.android.entity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads dates in "yyyy-MM-dd HH:mm:ss". Null, empty or "0" give null; text that fails to parse
 * gives the current time rather than an error.
 */
public class DateDserializer_y_M_d_h_m_s extends JsonDeserializer<Date>
{

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		String date = jp.getValueAsString();
		Date retDate = null;
		if (date != null && date.length() > 0)
		{
			// A new formatter per call, since SimpleDateFormat holds state and is not safe to
			// share between threads.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// "0" stands for no date
			if (date.equals("0"))
				retDate = null;
			else
			{
				try
				{
					retDate = formatter.parse(date);
				} catch (Exception e)
				{
					e.printStackTrace();
					retDate = new Date();
				}
			}
		}
		return retDate;
	}

}
