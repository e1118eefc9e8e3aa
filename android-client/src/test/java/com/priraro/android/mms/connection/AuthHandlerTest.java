/*
 * Checks which intent MagnetRestAuthHandler sends when a connection asks for tokens. The handler
 * is given the set of token types that are needed and a scope. The test then reads the activities
 * and broadcasts it produced from the Robolectric application shadow, in the order the calls were
 * made.
 */
package com.priraro.android.mms.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.Action;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.TokenType;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AuthHandlerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ConnectionConfig config =
      ConnectionConfigManager.getInstance(app).getConnectionConfig("test");

  @Test
  public void magnetRestAuthHandlerStartsTheLoginOrOAuthIntent() {
    ShadowApplication shadowApp = shadowOf(app);
    // Every case below returns Action.RETURN; only the intent that is sent differs.
    AuthHandler handler = new MagnetRestAuthHandler();

    // USERNAME/PASSWORD win over OAUTH_TOKEN: the login activity, with the realm
    assertEquals(Action.RETURN, handler.onAuthRequired(app, config,
        EnumSet.of(TokenType.USERNAME, TokenType.OAUTH_TOKEN), "scope"));
    Intent login = shadowApp.getNextStartedActivity();
    assertEquals(MagnetRestAuthHandler.ACTION_LAUNCH_LOGIN_ACTIVITY, login.getAction());
    // The realm extra comes from the test config, whose realm is user, and the config extra
    // carries the config's name.
    assertEquals("user", login.getStringExtra(MagnetRestAuthHandler.EXTRA_LOGIN_REALM));
    assertEquals("test", login.getStringExtra(MagnetRestAuthHandler.EXTRA_CONNECTION_CONFIG));
    // The scope only goes to the OAuth flow, so the login intent has no OAuth extra even though a
    // scope was passed.
    assertNull(login.getStringExtra(MagnetRestAuthHandler.EXTRA_OAUTH_EXTRA));
    // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    assertEquals(Action.RETURN,
        handler.onAuthRequired(app, config, EnumSet.of(TokenType.OAUTH_TOKEN), "scope"));
    Intent oauth = shadowApp.getNextStartedActivity();
    assertEquals(MagnetRestAuthHandler.ACTION_LAUNCH_OAUTH_FLOW, oauth.getAction());
    assertEquals("scope", oauth.getStringExtra(MagnetRestAuthHandler.EXTRA_OAUTH_EXTRA));
    assertEquals("test", oauth.getStringExtra(MagnetRestAuthHandler.EXTRA_CONNECTION_CONFIG));

    // no activity takes it: broadcast to the app's own package
    shadowApp.checkActivities(true);
    // With checkActivities(true), starting an activity that no component resolves fails, so this
    // call takes the broadcast path; a null scope is accepted.
    assertEquals(Action.RETURN,
        handler.onAuthRequired(app, config, EnumSet.of(TokenType.PASSWORD), null));
    assertNull(shadowApp.getNextStartedActivity());
    List<Intent> broadcasts = shadowApp.getBroadcastIntents();
    Intent broadcast = broadcasts.get(broadcasts.size() - 1);
    assertEquals(MagnetRestAuthHandler.ACTION_LAUNCH_LOGIN_ACTIVITY, broadcast.getAction());
    // The broadcast is limited to the app's own package, so only its receivers get the login
    // request.
    assertEquals(app.getPackageName(), broadcast.getPackage());
    assertEquals("test", broadcast.getStringExtra(MagnetRestAuthHandler.EXTRA_CONNECTION_CONFIG));
  }
}
