/*
 * Looks up localized text by key in one resource bundle loaded once, handing the key and
 * parameters to a shared helper to build the message.
 */
package fleet.com.goide.i18n;

import fleet.com.intellij.util.BundleHelper;

import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class GoBundle {
  @NonNls private static final String BUNDLE = "messages.fleet.GoBundle";
  /**
   * Loaded once at class initialization for the default locale; if the bundle is missing,
   * getBundle throws MissingResourceException then.
   */
  private static final ResourceBundle INSTANCE = ResourceBundle.getBundle(BUNDLE);

  private GoBundle() {
  }

  @NotNull
  public static @Nls String message(@NotNull String key, Object @NotNull ... params) {
    return BundleHelper.message(INSTANCE, key, params);
  }
}
