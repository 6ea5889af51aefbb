package in.torvenor.licenser.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import in.torvenor.licenser.utils.date.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The JSON of a licence is what gets signed, so it must come out the same after a write and a
 * read: dates are written in UTC in one fixed pattern, whatever the machine's locale or zone, and
 * maps keep the key order they were read in.
 */
public class JsonHelper {
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(dateFormat().format(date)))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
				try {
					return dateFormat().parse(json.getAsString());
				} catch (ParseException e) {
					throw new JsonParseException(e);
				}
			})
			.disableHtmlEscaping()
			.create();

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = DateHelper.dateFormatFactory.get(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
