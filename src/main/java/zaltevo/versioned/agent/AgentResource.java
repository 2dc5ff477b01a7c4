package zaltevo.versioned.agent;

import java.util.ResourceBundle;

/**
 * AgentResource gives the agent's text, kept in AgentResource.properties
 * beside this class.
 *
 */

public class AgentResource
{
  /**
   * The bundle loads with the class, so a missing bundle makes the class fail to initialise.
   */
  private static ResourceBundle m_Strings = ResourceBundle.getBundle("zaltevo.versioned.agent.AgentResource");

  public static String getString(String key)
  {
    // A key missing from the bundle throws MissingResourceException.
    return m_Strings.getString(key);
  }
}
