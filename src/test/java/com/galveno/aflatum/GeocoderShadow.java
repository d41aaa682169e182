package com.galveno.aflatum;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The platform's geocoding service for the tests that use it (@Config(shadows = GeocoderShadow.class)): a look-up
 * by name among a few known places. Robolectric's own ShadowGeocoder leaves the blocking look-up by name, the one
 * the app calls, to the real service, which doesn't answer here.
 */
@Implements(Geocoder.class)
public class GeocoderShadow
{
	static final List<Address> PLACES = new ArrayList<>();

	static
	{
		place("Тверская улица, 13", "Москва", 55.7616, 37.6096);
		place("Тверская улица, 22", "Москва", 55.7677, 37.6003);
		place("Невский проспект, 28", "Санкт-Петербург", 59.9357, 30.3259);
	}

	private static void place(String street, String city, double lat, double lng)
	{
		Address address = new Address(new Locale("ru"));
		address.setAddressLine(0, street);
		address.setAddressLine(1, city);
		address.setLatitude(lat);
		address.setLongitude(lng);
		PLACES.add(address);
	}

	@Implementation
	protected static boolean isPresent()
	{
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults)
	{
		List<Address> found = new ArrayList<>();
		for (Address place : PLACES)
			if (found.size() < maxResults && place.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT).trim()))
				found.add(place);
		return found;
	}
}
