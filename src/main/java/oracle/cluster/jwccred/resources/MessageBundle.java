/*
 * Formats the numbered message texts of a facility from a resource bundle in this package named
 * after the facility, for example oracle.cluster.jwccred.resources.Cskm for Cskm. getMessage fills
 * the placeholders with MessageFormat. getErrorMessage puts the upper-cased facility name and the
 * number before that text.
 */
package oracle.cluster.jwccred.resources;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The message texts of a facility, looked up by number in the resource bundle of the facility's
 * name beside this class. {0} in a text takes the first argument, {1} the second.
 */
public final class MessageBundle {

  public enum Facility {
    Cskm
  }

  private final Facility m_facility;

  private final ResourceBundle m_bundle;

  private MessageBundle(Facility facility) {
    m_facility = facility;
    // getBundle throws MissingResourceException when no bundle of that name is found, so
    // construction fails rather than a later lookup.
    m_bundle = ResourceBundle.getBundle(MessageBundle.class.getPackage().getName() + "." + facility.name());
  }

  public static MessageBundle getMessageBundle(Facility facility) {
    return new MessageBundle(facility);
  }

  public String getMessage(String id) {
    return getMessage(id, Collections.<String>emptyList());
  }

  public String getMessage(String id, List<String> args) {
    // An unknown id throws MissingResourceException. MessageFormat treats single quotes as
    // quoting, so a literal quote in a text must be doubled.
    return MessageFormat.format(m_bundle.getString(id), args.toArray());
  }

  public String getErrorMessage(String id) {
    return getErrorMessage(id, Collections.<String>emptyList());
  }

  public String getErrorMessage(String id, String arg) {
    return getErrorMessage(id, Collections.singletonList(arg));
  }

  /**
   * The text starts with the facility and the number, as in "CSKM-1000: ...".
   */
  public String getErrorMessage(String id, List<String> args) {
    return m_facility.name().toUpperCase() + "-" + id + ": " + getMessage(id, args);
  }
}
