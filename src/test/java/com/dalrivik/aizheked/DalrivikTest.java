/*
 * Checks that the event and update calls return model objects filled from what StandIn serves.
 */
package com.dalrivik.aizheked;

import static org.junit.Assert.assertEquals;

import com.dalrivik.aizheked.model.EventInfo;
import com.dalrivik.aizheked.model.UpdateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DalrivikTest {

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void readsTheLastEventAndTheNewestRelease() throws Exception {
		EventInfo event = new Dalrivik().getEventInfo("");
		assertEquals("1", event.getId());
		assertEquals("爱折客上线了", event.getText());

		// Adding the release before the call makes it the newest release, which the call must
		// report.
		StandIn.addRelease("1.3", "修正了上传");
		UpdateInfo update = new Dalrivik().getUpdateInfo();
		assertEquals("1.3", update.getVersion());
		assertEquals("修正了上传", update.getMessage());
	}
}
