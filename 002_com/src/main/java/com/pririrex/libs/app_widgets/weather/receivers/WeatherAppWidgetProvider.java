package com.pririrex.libs.app_widgets.weather.receivers;

/**
 * An App Widget provider that displays weather information.
 */
public class WeatherAppWidgetProvider extends BaseWeatherAppWidgetProvider {

}
