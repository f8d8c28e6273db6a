package app.push4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import message.PendingMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageRepositoryTest {
	private static final String ACTION = "com.mw.Android_KidsLove2.smartpush";

	/**
	 * The tag is what the repository keys replies by; the recipient and text are read back
	 * unchanged.
	 */
	private static PendingMessage reply(String msgTag, String to, String text) {
		PendingMessage message = new PendingMessage();
		message.setMsgTag(msgTag);
		message.setToId(to);
		message.setMessage(text);
		return message;
	}

	@Test
	public void storesListsAndClearsFailedReplies() {
		Application app = RuntimeEnvironment.getApplication();
		MessageRepository repository = new MessageRepository(app);

		repository.saveFailedMessage(app, reply("t1", "teacher01", "{\"read\":\"y\"}"), ACTION);
		repository.saveFailedMessage(app, reply("t2", "teacher02", "{\"read\":\"n\"}"), ACTION);
		// A reply already stored under the same tag is not stored twice.
		repository.saveFailedMessage(app, reply("t1", "teacher01", "again"), ACTION);

		assertTrue(repository.hasMessage(ACTION, "t1"));
		assertFalse(repository.hasMessage(ACTION, "t9"));
		// getRetryMessages returns a raw ArrayList, hence the casts to PendingMessage below.
		ArrayList pending = repository.getRetryMessages(ACTION);
		assertEquals(2, pending.size());
		PendingMessage first = (PendingMessage) pending.get(0);
		assertEquals("t1", first.getMsgTag());
		assertEquals("teacher01", first.getToId());
		assertEquals("{\"read\":\"y\"}", first.getMessage());

		repository.incrementRetryCount(ACTION, "t2");
		repository.incrementRetryCount(ACTION, "t2");
		// Two increments reading back as 2 means a newly saved reply starts with a retry count of
		// 0.
		try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + ACTION),
				new String[] {"retryCount"}, "msgTag=?", new String[] {"t2"}, null)) {
			cursor.moveToFirst();
			assertEquals(2, cursor.getInt(0));
		}

		// A reply marked as received drops out of the retry list, leaving only t2.
		repository.markAsReceived(ACTION, "t1");
		pending = repository.getRetryMessages(ACTION);
		assertEquals(1, pending.size());
		assertEquals("t2", ((PendingMessage) pending.get(0)).getMsgTag());
		// An empty action matches no stored reply and gives an empty list.
		assertTrue(repository.getRetryMessages("").isEmpty());
	}
}
