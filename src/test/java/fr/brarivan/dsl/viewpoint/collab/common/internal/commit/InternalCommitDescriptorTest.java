/*
 * Checks that a commit comment splits into a free-text message and team-name : value property
 * lines, and that toString writes the pair back so it reads again the same. Also checks null input
 * and writes through the properties view.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.commit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class InternalCommitDescriptorTest {

	/**
	 * Expected text uses the platform separator, while the inputs mix \r\n and \n line ends.
	 */
	private static final String EOL = System.lineSeparator();

	@Test
	public void readsQueriesAndWritesBackACommitComment() {
		final InternalCommitDescriptor descriptor = InternalCommitDescriptor.createFromCommitComment(
				"Fix the model\r\nsecond line\n\nteam-technical-commit : true\nteam-url: http://host:8080\nteam-empty :  \n");

		// The message keeps its empty last line. Keys lose the team- prefix and keep their input
		// order, and spaces around the colon are dropped. A blank value stays as a key, yet
		// getProperty gives null for it.
		assertEquals("Fix the model" + EOL + "second line" + EOL + EOL, descriptor.getMessage());
		assertEquals(List.of("technical-commit", "url", "empty"), List.copyOf(descriptor.getAllProperties().keySet()));
		assertTrue(descriptor.isTechnicalCommit());
		assertEquals("http://host:8080", descriptor.getProperty("url"));
		assertNull(descriptor.getProperty("empty"));
		assertNull(descriptor.getProperty("missing"));
		// A value that is not true and an absent key both give false.
		assertFalse(descriptor.getBooleanProperty("url"));
		assertFalse(descriptor.getBooleanProperty("missing"));

		final String written = descriptor.toString();
		assertEquals("Fix the model" + EOL + "second line" + EOL + EOL + "team-technical-commit : true" + EOL
				+ "team-url : http://host:8080" + EOL + "team-empty : " + EOL, written);
		final InternalCommitDescriptor reread = InternalCommitDescriptor.createFromCommitComment(written);
		assertEquals(descriptor.getMessage(), reread.getMessage());
		assertEquals(descriptor.getAllProperties(), reread.getAllProperties());
	}

	@Test
	public void propertyZoneDropsLaterTextAndKeepsTheLastDuplicate() {
		final InternalCommitDescriptor descriptor = InternalCommitDescriptor
				.createFromCommitComment("team-a: 1\nnot a property\nteam-a: 2\n");
		// A comment that opens with a property has no message. The line that is not a property is
		// dropped, and the second team-a replaces the first.
		assertNull(descriptor.getMessage());
		assertEquals(Map.of("a", "2"), descriptor.getAllProperties());
		assertFalse(descriptor.isTechnicalCommit());
		assertEquals("team-a : 2" + EOL, descriptor.toString());
	}

	@Test
	public void nullCommentGivesNoMessageAndNoProperty() {
		final InternalCommitDescriptor descriptor = InternalCommitDescriptor.createFromCommitComment(null);
		assertNull(descriptor.getMessage());
		assertTrue(descriptor.getAllProperties().isEmpty());
		assertEquals("", descriptor.toString());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void propertiesCannotBeChangedThroughTheirView() {
		new InternalCommitDescriptor("m", Map.of()).getAllProperties().put("a", "b");
	}
}
