/*
 * Shows a five-day weather forecast read from an XML DOM document held by the application object.
 * onCreate inflates the layout and looks up the box views. It then fills them through one of two
 * populate methods, chosen by screen orientation and the application's isMidTab flag. In landscape
 * with isMidTab, days 1–2 go in box1 and days 3–5 in box2. Otherwise day 1 goes in box1, days 2–3
 * in box2 and days 4–5 in box3. Each day's fields come from small getters that read one child tag
 * and format it, and closing by the close image or the back button always fades the screen out.
 */
package com.sollario.jp.weather;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jpbase.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeatherActivity extends Activity{
	
	/**
	 * Cached cast of getApplication(), used for the isMidTab flag; the populate methods fetch the
	 * weather document through getApplication() again rather than through this field.
	 */
	private JP_Application application;
	/**
	 * Containers that each hold one or more day slots; box3 stays null in landscape when isMidTab
	 * is set, and only populateLayout dereferences it.
	 */
	private View box1, box2, box3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Fade-in on entry, paired with the fade-out applied in finishActivity so both directions
        // animate.
        overridePendingTransition(R.anim.fadein, 0);
		setContentView(R.layout.weather_activity);
		application = (JP_Application) getApplication();
		// Must run after setContentView, because findViewById only searches the inflated layout,
		// and before either populate method, which reads the box fields.
		assignBoxes();
		ImageView closeImage = (ImageView) findViewById(R.id.close_image);
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		
        // This condition must stay in step with the one in assignBoxes: populateLayoutKindleLand
        // is the only path that works while box3 is null.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && application.isMidTab)
            populateLayoutKindleLand();
        else
            populateLayout();
	}
	
	/**
	 * Looks up the day containers; box3 is skipped only when landscape and isMidTab are both true,
	 * because that layout spreads five days over two boxes with three slots each.
	 */
	private void assignBoxes(){
		box1 = findViewById(R.id.weather_box1);
		box2 = findViewById(R.id.weather_box2);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(!application.isMidTab)
                box3 = findViewById(R.id.weather_box3);
        }
        else
            box3 = findViewById(R.id.weather_box3);
	}
	
	/**
	 * Fills the five-slot layout: box1 left holds day 1, box2 left/right hold days 2–3 and box3
	 * left/right hold days 4–5. Any exception is caught at the end, so views set before the
	 * failure keep their new text and later ones keep the layout defaults.
	 */
	private void populateLayout(){
		try{
			// If the application has no document yet, the next line throws NullPointerException,
			// which the catch below absorbs, leaving the screen unfilled.
			Document allWeather = ((JP_Application) getApplication()).getAllWeatherDoc();

            // DAY 1
			Element day1 = (Element)allWeather.getElementsByTagName("Day1").item(0);
			// item(0) returns null when the document has no Day1 tag, so the getter throws and the
			// rest of the method is skipped.
			String dateItem = getDateItem(day1);
            // formatDate returns an empty string on a bad date, so the date view may be blank
            // while the other fields still fill.
            String date = formatDate(dateItem);
			String iconLink = getIconLink(day1);
			String forecast = getForecast(day1);
			String minTemp = getMinTemp(day1);
			String maxTemp = getMaxTemp(day1);
			String wind = getWind(day1);
			String direction = getDirection(day1);
            // FIND ELEMENTS IN BOX1
            ImageView day1Icon = (ImageView) box1.findViewById(R.id.weather_icon_left);
            // The icon link has had its ".gif" removed by getIconLink, so it can be used as a
            // drawable resource name.
            setWeatherIcon(day1Icon, iconLink);

            TextView day1Date = (TextView) box1.findViewById(R.id.weather_date_left);
            day1Date.setText(date);

            TextView day1Forecast = (TextView) box1.findViewById(R.id.weather_forecast_left);
            day1Forecast.setText(forecast);

            TextView day1Low = (TextView) box1.findViewById(R.id.weather_low_text_left);
            // The temperature strings hold an HTML degree entity added by getMinTemp/getMaxTemp;
            // Html.fromHtml turns it into the degree sign, where plain setText would show the
            // entity literally.
            day1Low.setText(Html.fromHtml(minTemp));

            TextView day1High = (TextView) box1.findViewById(R.id.weather_high_text_left);
            day1High.setText(Html.fromHtml(maxTemp));

            TextView day1Wind = (TextView) box1.findViewById(R.id.weather_wind_text_left);
            day1Wind.setText(wind);

            TextView day1Direction = (TextView) box1.findViewById(R.id.weather_direction_text_left);
            // The raw compass word is shortened to letters, and an unrecognised value shows as
            // blank.
            day1Direction.setText(sortOutDirection(direction));

            // DAY 2
			Element day2 = (Element)allWeather.getElementsByTagName("Day2").item(0);
            dateItem = getDateItem(day2);
            date = formatDate(dateItem);
            iconLink = getIconLink(day2);
            forecast = getForecast(day2);
            minTemp = getMinTemp(day2);
            maxTemp = getMaxTemp(day2);
            wind = getWind(day2);
            direction = getDirection(day2);
            // FIND ELEMENTS IN BOX2
            ImageView day2Icon = (ImageView) box2.findViewById(R.id.weather_icon_left);
            setWeatherIcon(day2Icon, iconLink);

            TextView day2Date = (TextView) box2.findViewById(R.id.weather_date_left);
            day2Date.setText(date);

            TextView day2Forecast = (TextView) box2.findViewById(R.id.weather_forecast_left);
            day2Forecast.setText(forecast);

            TextView day2Low = (TextView) box2.findViewById(R.id.weather_low_text_left);
            day2Low.setText(Html.fromHtml(minTemp));

            TextView day2High = (TextView) box2.findViewById(R.id.weather_high_text_left);
            day2High.setText(Html.fromHtml(maxTemp));

            TextView day2Wind = (TextView) box2.findViewById(R.id.weather_wind_text_left);
            day2Wind.setText(wind);

            TextView day2Direction = (TextView) box2.findViewById(R.id.weather_direction_text_left);
            day2Direction.setText(sortOutDirection(direction));

            // DAY 3
			Element day3 = (Element)allWeather.getElementsByTagName("Day3").item(0);
            dateItem = getDateItem(day3);
            date = formatDate(dateItem);
            iconLink = getIconLink(day3);
            forecast = getForecast(day3);
            minTemp = getMinTemp(day3);
            maxTemp = getMaxTemp(day3);
            wind = getWind(day3);
            direction = getDirection(day3);
            // FIND ELEMENTS IN BOX2
            ImageView day3Icon = (ImageView) box2.findViewById(R.id.weather_icon_right);
            setWeatherIcon(day3Icon, iconLink);

            TextView day3Date = (TextView) box2.findViewById(R.id.weather_date_right);
            day3Date.setText(date);

            TextView day3Forecast = (TextView) box2.findViewById(R.id.weather_forecast_right);
            day3Forecast.setText(forecast);

            TextView day3Low = (TextView) box2.findViewById(R.id.weather_low_text_right);
            day3Low.setText(Html.fromHtml(minTemp));

            TextView day3High = (TextView) box2.findViewById(R.id.weather_high_text_right);
            day3High.setText(Html.fromHtml(maxTemp));

            TextView day3Wind = (TextView) box2.findViewById(R.id.weather_wind_text_right);
            day3Wind.setText(wind);

            TextView day3Direction = (TextView) box2.findViewById(R.id.weather_direction_text_right);
            day3Direction.setText(sortOutDirection(direction));

            // DAY 4
			Element day4 = (Element)allWeather.getElementsByTagName("Day4").item(0);
            dateItem = getDateItem(day4);
            date = formatDate(dateItem);
            iconLink = getIconLink(day4);
            forecast = getForecast(day4);
            minTemp = getMinTemp(day4);
            maxTemp = getMaxTemp(day4);
            wind = getWind(day4);
            direction = getDirection(day4);
            // FIND ELEMENTS IN BOX3
            ImageView day4Icon = (ImageView) box3.findViewById(R.id.weather_icon_left);
            setWeatherIcon(day4Icon, iconLink);

            TextView day4Date = (TextView) box3.findViewById(R.id.weather_date_left);
            day4Date.setText(date);

            TextView day4Forecast = (TextView) box3.findViewById(R.id.weather_forecast_left);
            day4Forecast.setText(forecast);

            TextView day4Low = (TextView) box3.findViewById(R.id.weather_low_text_left);
            day4Low.setText(Html.fromHtml(minTemp));

            TextView day4High = (TextView) box3.findViewById(R.id.weather_high_text_left);
            day4High.setText(Html.fromHtml(maxTemp));

            TextView day4Wind = (TextView) box3.findViewById(R.id.weather_wind_text_left);
            day4Wind.setText(wind);

            TextView day4Direction = (TextView) box3.findViewById(R.id.weather_direction_text_left);
            day4Direction.setText(sortOutDirection(direction));

            // DAY 5
			Element day5 = (Element)allWeather.getElementsByTagName("Day5").item(0);
            dateItem = getDateItem(day5);
            date = formatDate(dateItem);
            iconLink = getIconLink(day5);
            forecast = getForecast(day5);
            minTemp = getMinTemp(day5);
            maxTemp = getMaxTemp(day5);
            wind = getWind(day5);
            direction = getDirection(day5);
            // FIND ELEMENTS IN BOX3
            ImageView day5Icon = (ImageView) box3.findViewById(R.id.weather_icon_right);
            setWeatherIcon(day5Icon, iconLink);

            TextView day5Date = (TextView) box3.findViewById(R.id.weather_date_right);
            day5Date.setText(date);

            TextView day5Forecast = (TextView) box3.findViewById(R.id.weather_forecast_right);
            day5Forecast.setText(forecast);

            TextView day5Low = (TextView) box3.findViewById(R.id.weather_low_text_right);
            day5Low.setText(Html.fromHtml(minTemp));

            TextView day5High = (TextView) box3.findViewById(R.id.weather_high_text_right);
            day5High.setText(Html.fromHtml(maxTemp));

            TextView day5Wind = (TextView) box3.findViewById(R.id.weather_wind_text_right);
            day5Wind.setText(wind);

            TextView day5Direction = (TextView) box3.findViewById(R.id.weather_direction_text_right);
            day5Direction.setText(sortOutDirection(direction));

		}catch(Exception e){
			// The error is only logged; no message is shown and the activity stays open with
			// whatever was filled so far.
			e.printStackTrace();
		}
	}

    /**
     * Resolves the drawable id from the name through ConstantData.getResId against R.drawable,
     * decodes it to a Bitmap and sets it; for example an imageurl of "sunny.gif" arrives here as
     * "sunny".
     */
    private void setWeatherIcon(ImageView icon, String iconLink){
        Bitmap weatherBitmap = BitmapFactory.decodeResource(getResources(), ConstantData.getResId(iconLink, this, R.drawable.class));
        icon.setImageBitmap(weatherBitmap);
    }

    /**
     * Landscape layout for isMidTab: box1 uses its left and middle slots for days 1–2, and box2
     * uses left, middle and right for days 3–5. box3 is never touched, matching its null value
     * from assignBoxes.
     */
    private void populateLayoutKindleLand(){
        try{
            Document allWeather = ((JP_Application) getApplication()).getAllWeatherDoc();

            // DAY 1
            Element day1 = (Element)allWeather.getElementsByTagName("Day1").item(0);
            String dateItem = getDateItem(day1);
            String date = formatDate(dateItem);
            String iconLink = getIconLink(day1);
            String forecast = getForecast(day1);
            String minTemp = getMinTemp(day1);
            String maxTemp = getMaxTemp(day1);
            String wind = getWind(day1);
            String direction = getDirection(day1);
            // FIND ELEMENTS IN BOX1
            ImageView day1Icon = (ImageView) box1.findViewById(R.id.weather_icon_left);
            setWeatherIcon(day1Icon, iconLink);

            TextView day1Date = (TextView) box1.findViewById(R.id.weather_date_left);
            day1Date.setText(date);

            TextView day1Forecast = (TextView) box1.findViewById(R.id.weather_forecast_left);
            day1Forecast.setText(forecast);

            TextView day1Low = (TextView) box1.findViewById(R.id.weather_low_text_left);
            day1Low.setText(Html.fromHtml(minTemp));

            TextView day1High = (TextView) box1.findViewById(R.id.weather_high_text_left);
            day1High.setText(Html.fromHtml(maxTemp));

            TextView day1Wind = (TextView) box1.findViewById(R.id.weather_wind_text_left);
            day1Wind.setText(wind);

            TextView day1Direction = (TextView) box1.findViewById(R.id.weather_direction_text_left);
            day1Direction.setText(sortOutDirection(direction));


            // DAY 2
            Element day2 = (Element)allWeather.getElementsByTagName("Day2").item(0);
            dateItem = getDateItem(day2);
            date = formatDate(dateItem);
            iconLink = getIconLink(day2);
            forecast = getForecast(day2);
            minTemp = getMinTemp(day2);
            maxTemp = getMaxTemp(day2);
            wind = getWind(day2);
            direction = getDirection(day2);
            // FIND ELEMENTS IN BOX1
            ImageView day2Icon = (ImageView) box1.findViewById(R.id.weather_icon_middle);
            setWeatherIcon(day2Icon, iconLink);

            TextView day2Date = (TextView) box1.findViewById(R.id.weather_date_middle);
            day2Date.setText(date);

            TextView day2Forecast = (TextView) box1.findViewById(R.id.weather_forecast_middle);
            day2Forecast.setText(forecast);

            TextView day2Low = (TextView) box1.findViewById(R.id.weather_low_text_middle);
            day2Low.setText(Html.fromHtml(minTemp));

            TextView day2High = (TextView) box1.findViewById(R.id.weather_high_text_middle);
            day2High.setText(Html.fromHtml(maxTemp));

            TextView day2Wind = (TextView) box1.findViewById(R.id.weather_wind_text_middle);
            day2Wind.setText(wind);

            TextView day2Direction = (TextView) box1.findViewById(R.id.weather_direction_text_middle);
            day2Direction.setText(sortOutDirection(direction));

            // DAY 3
            Element day3 = (Element)allWeather.getElementsByTagName("Day3").item(0);
            dateItem = getDateItem(day3);
            date = formatDate(dateItem);
            iconLink = getIconLink(day3);
            forecast = getForecast(day3);
            minTemp = getMinTemp(day3);
            maxTemp = getMaxTemp(day3);
            wind = getWind(day3);
            direction = getDirection(day3);
            // FIND ELEMENTS IN BOX2
            ImageView day3Icon = (ImageView) box2.findViewById(R.id.weather_icon_left);
            setWeatherIcon(day3Icon, iconLink);

            TextView day3Date = (TextView) box2.findViewById(R.id.weather_date_left);
            day3Date.setText(date);

            TextView day3Forecast = (TextView) box2.findViewById(R.id.weather_forecast_left);
            day3Forecast.setText(forecast);

            TextView day3Low = (TextView) box2.findViewById(R.id.weather_low_text_left);
            day3Low.setText(Html.fromHtml(minTemp));

            TextView day3High = (TextView) box2.findViewById(R.id.weather_high_text_left);
            day3High.setText(Html.fromHtml(maxTemp));

            TextView day3Wind = (TextView) box2.findViewById(R.id.weather_wind_text_left);
            day3Wind.setText(wind);

            TextView day3Direction = (TextView) box2.findViewById(R.id.weather_direction_text_left);
            day3Direction.setText(sortOutDirection(direction));


            // DAY 4
            Element day4 = (Element)allWeather.getElementsByTagName("Day4").item(0);
            dateItem = getDateItem(day4);
            date = formatDate(dateItem);
            iconLink = getIconLink(day4);
            forecast = getForecast(day4);
            minTemp = getMinTemp(day4);
            maxTemp = getMaxTemp(day4);
            wind = getWind(day4);
            direction = getDirection(day4);
            // FIND ELEMENTS IN BOX2
            ImageView day4Icon = (ImageView) box2.findViewById(R.id.weather_icon_middle);
            setWeatherIcon(day4Icon, iconLink);

            TextView day4Date = (TextView) box2.findViewById(R.id.weather_date_middle);
            day4Date.setText(date);

            TextView day4Forecast = (TextView) box2.findViewById(R.id.weather_forecast_middle);
            day4Forecast.setText(forecast);

            TextView day4Low = (TextView) box2.findViewById(R.id.weather_low_text_middle);
            day4Low.setText(Html.fromHtml(minTemp));

            TextView day4High = (TextView) box2.findViewById(R.id.weather_high_text_middle);
            day4High.setText(Html.fromHtml(maxTemp));

            TextView day4Wind = (TextView) box2.findViewById(R.id.weather_wind_text_middle);
            day4Wind.setText(wind);

            TextView day4Direction = (TextView) box2.findViewById(R.id.weather_direction_text_middle);
            day4Direction.setText(sortOutDirection(direction));

            // DAY 5
            Element day5 = (Element)allWeather.getElementsByTagName("Day5").item(0);
            dateItem = getDateItem(day5);
            date = formatDate(dateItem);
            iconLink = getIconLink(day5);
            forecast = getForecast(day5);
            minTemp = getMinTemp(day5);
            maxTemp = getMaxTemp(day5);
            wind = getWind(day5);
            direction = getDirection(day5);
            // FIND ELEMENTS IN BOX2
            ImageView day5Icon = (ImageView) box2.findViewById(R.id.weather_icon_right);
            setWeatherIcon(day5Icon, iconLink);

            TextView day5Date = (TextView) box2.findViewById(R.id.weather_date_right);
            day5Date.setText(date);

            TextView day5Forecast = (TextView) box2.findViewById(R.id.weather_forecast_right);
            day5Forecast.setText(forecast);

            TextView day5Low = (TextView) box2.findViewById(R.id.weather_low_text_right);
            day5Low.setText(Html.fromHtml(minTemp));

            TextView day5High = (TextView) box2.findViewById(R.id.weather_high_text_right);
            day5High.setText(Html.fromHtml(maxTemp));

            TextView day5Wind = (TextView) box2.findViewById(R.id.weather_wind_text_right);
            day5Wind.setText(wind);

            TextView day5Direction = (TextView) box2.findViewById(R.id.weather_direction_text_right);
            day5Direction.setText(sortOutDirection(direction));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Builds the current weekday name in the default locale, a space, the day of month and a
	 * suffix taken from ConstantData.suffixes indexed directly by that day. The array must
	 * therefore have an entry at every index from 1 to 31.
	 */
	private String formatToday() {
		Calendar rightNow = Calendar.getInstance();
		String day = rightNow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		int date = rightNow.get(Calendar.DAY_OF_MONTH);
		return day + " " + date + ConstantData.suffixes[date];
	}

	/**
	 * Turns a six-digit day-month-year string into "Weekday N" plus a suffix, the same shape
	 * formatToday produces. For example, a string starting "05" gives day of month 5 and
	 * suffixes[5]. Any parse failure is caught and yields an empty string.
	 */
	private String formatDate(String dateItem) {
        String result = "";
        try {
            Date final_date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
            // With strict parsing, a day field of 32 or a month of 13 throws instead of rolling
            // over into the next month or year.
            format.setLenient(false);
            Date date = format.parse(dateItem);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            
			// The weekday is taken from the parsed date in the device's default locale, so its
			// language follows the device setting rather than the feed.
			String day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			int cDate = c.get(Calendar.DAY_OF_MONTH);
			// cDate ranges from 1 to 31, so it indexes suffixes the same way formatToday does.
			result = day + " " + cDate + ConstantData.suffixes[cDate];
			
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Maps the eight compass names, trimmed and matched case-insensitively with a single space
     * between words, to letter codes; " South West " gives "SW". Any other text, such as
     * "northeast" without a space, returns an empty string. A null argument throws from trim,
     * which the populate method's catch absorbs.
     */
    private String sortOutDirection(String direction){
        String result = "";
        direction = direction.trim();
        if(direction.equalsIgnoreCase("north")){
            result = "N";
        }
        else if(direction.equalsIgnoreCase("north east")){
            result = "NE";
        }
        else if(direction.equalsIgnoreCase("east")){
            result = "E";
        }
        else if(direction.equalsIgnoreCase("south east")){
            result = "SE";
        }
        else if(direction.equalsIgnoreCase("south")){
            result = "S";
        }
        else if(direction.equalsIgnoreCase("south west")){
            result = "SW";
        }
        else if(direction.equalsIgnoreCase("west")){
            result = "W";
        }
        else if(direction.equalsIgnoreCase("north west")){
            result = "NW";
        }

        return result;
    }
	
	/**
	 * Each getter from here on reads the text of the first descendant with one tag name; a missing
	 * tag makes item(0) null and throws, ending the caller's population early.
	 */
	private String getDateItem(Element theDay){
		String date = theDay.getElementsByTagName("date").item(0).getTextContent();
		return date;
	}
	
	private String getIconLink(Element theDay){
		String iconLink = theDay.getElementsByTagName("imageurl").item(0).getTextContent();
		// Removes every ".gif" occurrence, so "rain.gif" becomes "rain", the name setWeatherIcon
		// looks up as a drawable.
		iconLink = iconLink.replace(".gif", "");
		return iconLink;
	}
	
	private String getForecast(Element theDay){
		String forecast = theDay.getElementsByTagName("description").item(0).getTextContent();
		return forecast;
	}
	
	private String getMinTemp(Element theDay){
		String minTemp = theDay.getElementsByTagName("mintemperature").item(0).getTextContent();
		// Replaces each " C" with the degree entity, so "12 C" becomes "12&deg;C" and is later
		// shown as 12°C; text without " C" passes through unchanged.
		minTemp = minTemp.replace(" C", "&deg;C");
		return minTemp;
	}
	
	private String getMaxTemp(Element theDay){
		String maxTemp = theDay.getElementsByTagName("maxtemperature").item(0).getTextContent();
		// Same rewrite as for the minimum, so both values render alike after Html.fromHtml.
		maxTemp = maxTemp.replace(" C", "&deg;C");
		return maxTemp;
	}
	
	private String getWind(Element theDay){
		// Returned as-is and shown without units or formatting.
		String wind = theDay.getElementsByTagName("windspeed").item(0).getTextContent();
		return wind;
	}
	
	private String getDirection(Element theDay){
		// Left raw here; sortOutDirection converts it when the view is filled.
		String direction = theDay.getElementsByTagName("winddirection").item(0).getTextContent();
		return direction;
	}

	/**
	 * Back is sent through finishActivity so that leaving this way also gets the fade-out instead
	 * of the default transition.
	 */
	@Override
	public void onBackPressed() {
		finishActivity();		
	}
	
	/**
	 * Used by both the close image and the back button.
	 */
	private void finishActivity(){
		finish();
	    // overridePendingTransition takes effect for the transition that finish() triggers, so it
	    // is called right after it.
	    overridePendingTransition(0, R.anim.fadeout);
	}

}
