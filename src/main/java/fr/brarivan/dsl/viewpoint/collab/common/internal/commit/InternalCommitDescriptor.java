package fr.brarivan.dsl.viewpoint.collab.common.internal.commit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InternalCommitDescriptor {

    // Property defining if the commit was of our own machinery
    public final static String TN_COMMIT_PROPERTY = "technical-commit"; //$NON-NLS-1$

    private final static String EOL_PATTERN = "\\r?\\n"; //$NON-NLS-1$
    private final static String EOL = System.lineSeparator();

    private final static String PROP_PREFIX = "team-"; //$NON-NLS-1$

    /**
     * A property line is "team-" then a key, a colon, and an optional value, for example
     * "team-technical-commit : true". The key ends at the first colon, so a key cannot contain
     * one, but the value can.
     */
    private final static Pattern PROPERTY_PATTERN = Pattern
            .compile(PROP_PREFIX + "(.*?)\\s*:\\s*((.*?))?"); //$NON-NLS-1$

    private final Map<String, String> properties;

    private final String message;

    public InternalCommitDescriptor(String message, Map<String, String> properties) {
        // The map is copied in insertion order, so later changes to the caller's map are not seen
        // and toString lists the properties in the order they were given.
        this.properties = new LinkedHashMap<String, String>(properties);
        this.message = message;
    }

    /**
     * Creates a {@link InternalCommitDescriptor} from its {@link CDOCommitInfo comment}
     * representation. The proper format for commit comments is:
     * 
     * <pre>
     *  commit message
     *  ....
     *  commit message
     *         (blank line)
     * team-key: value
     * team-key: value
     * team-key: value
     *     ...
     * </pre>
     * 
     * @param comment
     *            the comment associated to a commit.
     * @return an {@link InternalCommitDescriptor} parsed from the given {@code comment}.
     */
    public static InternalCommitDescriptor createFromCommitComment(String comment) {
        if (comment == null) {
            return new InternalCommitDescriptor(null, Collections.emptyMap());
        }
        // This accepts both "\n" and "\r\n" line ends. Trailing empty lines are dropped by split.
        final String[] lines = comment.split(EOL_PATTERN);
        StringBuilder messageBuilder = new StringBuilder();
        boolean propertyZone = false;
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            final Matcher matcher = PROPERTY_PATTERN.matcher(line.trim());
            // The first line that matches switches to the property zone. Any later line that does
            // not match is discarded and never returns to the message.
            if (matcher.matches()) {
                propertyZone = true;
                String value = matcher.group(2);
                // A blank value is stored as null, which toString renders back as "team-key : ".
                if (value != null && value.trim().isEmpty()) {
                    value = null;
                }
                // For a duplicate key, the last line wins.
                properties.put(matcher.group(1), value);
            } else if (!propertyZone) {
                // The blank separator line is kept. "fix\n\nteam-a: b" therefore gives the message
                // "fix" plus two EOL.
                messageBuilder.append(line).append(EOL);
            }
        }
        final String message = messageBuilder.toString();
        // A comment made only of property lines gets a null message.
        return new InternalCommitDescriptor(message.isEmpty() ? null : message, properties);
    }

    /**
     * Return the value of the {@code property} commit property or {@code null} if the property is
     * absent.
     * 
     * @param propertyName
     *            the name of the property to retrieve.
     * @return the value of the {@code property} commit property or {@code null} if the property is
     *         absent.
     */
    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /**
     * Returns an unmodifiable view over the properties of this {@link InternalCommitDescriptor}.
     * 
     * @return the properties of this {@link InternalCommitDescriptor}.
     */
    public Map<String, String> getAllProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Returns {@code true} if the commit is technical, {@code false} otherwise. By default a commit
     * is not considered technical.
     * 
     * @return {@code true} if the commit is technical, {@code false} otherwise.
     */
    public boolean isTechnicalCommit() {
        // A missing property gives false. Only "true", in any case, counts.
        return Boolean.valueOf(getProperty(TN_COMMIT_PROPERTY));
    }

    /**
     * Returns the value associated to the property identified by the {@code propertyName}, cast to a
     * {@code boolean}. If no such property exist, {@code false} will be returned.
     * 
     * @param propertyName
     *            the name of the property to retrieve.
     * @return the value of the {@code propertyName} property, {@code false} if no such property
     *         exist.
     */
    public boolean getBooleanProperty(String propertyName) {
        final boolean value;
        final String propertyValue = properties.get(propertyName);
        if (propertyValue != null) {
            value = Boolean.valueOf(propertyValue);
        } else {
            value = false;
        }
        return value;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * {@inheritDoc}<br/>
     * <p>
     * The {@link InternalCommitDescriptor} will be rendered as a parseable {@link CDOCommitInfo
     * commit comment}.
     * </p>
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // A message line shaped like "team-key: value" is read back as a property on the next
        // parse, and it ends the message there.
        if (message != null && !message.isEmpty()) {
            for (String line : message.split(EOL_PATTERN)) {
                builder.append(line).append(EOL);
            }
            // This blank line separates the message from the properties, as
            // createFromCommitComment expects.
            builder.append(EOL);
        }
        for (Map.Entry<String, String> prop : properties.entrySet()) {
            builder.append(PROP_PREFIX).append(prop.getKey()).append(" : ");
            final String value = prop.getValue();
            if (value != null) {
                builder.append(value);
            }
            builder.append(EOL);
        }
        return builder.toString();
    }
}
