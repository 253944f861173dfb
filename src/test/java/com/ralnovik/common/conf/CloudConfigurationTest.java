/*
 * Checks the values returned by CloudConfiguration's static getters, and how UOMHelper turns
 * unit-suffixed time strings into milliseconds or refuses an unknown suffix.
 */
package com.ralnovik.common.conf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralnovik.common.UOMHelper;

public class CloudConfigurationTest {

	@Test
	public void readsSiteFileAndDefaults() {
		assertEquals(CloudConfiguration.G_BYTES, CloudConfiguration.getTxRecoverableMaximumLength());
		assertEquals("LOCAL", CloudConfiguration.getBfileStore());
		assertEquals(3000000, CloudConfiguration.getDeleteCompactRecordCount());
	}

	@Test
	public void timeUnitsAreMilliseconds() {
		// "5s" gives 5 * 1000 = 5000, which shows the result is in milliseconds.
		assertEquals(5000, UOMHelper.toTimeUnitMeasure("5s"));
		assertEquals(2 * 60 * 1000, UOMHelper.toTimeUnitMeasure("2m"));
		assertEquals(3 * UOMHelper.H_TIME, UOMHelper.toTimeUnitMeasure("3h"));
		assertEquals(UOMHelper.M_TIME, UOMHelper.toTimeUnitMeasure("1M"));
	}

	@Test(expected = RuntimeException.class)
	public void unknownTimeUnitIsRefused() {
		// The suffix x is not a known unit, so the call must throw RuntimeException for the test
		// to pass.
		UOMHelper.toTimeUnitMeasure("5x");
	}
}
