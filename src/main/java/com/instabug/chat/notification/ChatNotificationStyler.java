/*
 * Applies theme fonts and colors to the views of a chat notification. applyTheme is the entry
 * point: it loads the optional custom font once and passes it to the steps for the reply button,
 * dismiss button, sender name and sender message, then sets the layout background. Each step finds
 * its view by id and returns early if it is absent. Fonts and colors come from the IBGTheme in
 * SettingsManager, read again on every lookup. When that theme or one of its colors is missing,
 * the code falls back to the custom font and to fixed colors picked by the light or dark Instabug
 * theme.
 */
package com.instabug.chat.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.instabug.bug.R;
import com.instabug.library.BuildFieldsProvider;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.IBGTheme;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

import kotlin.Unit;

/*
 * A helper utility used to apply custom themes on the views for the chat notification.
 */

public abstract class ChatNotificationStyler {

    /**
     * Returns null when the view has no reply button and Unit.INSTANCE otherwise; applyTheme
     * ignores the result. The font is set before the colors.
     */
    private static final Unit styleReplyButton(View view, Typeface customFont) {
        Button replyButton = view.findViewById(R.id.replyButton);
        if (replyButton == null) return null;

        applyReplyButtonFont(customFont, replyButton);
        applyReplyButtonColors(replyButton);
        return Unit.INSTANCE;
    }

    private static final Unit styleDismissButton(View view, Typeface customFont) {
        Button dismissButton = view.findViewById(R.id.dismissButton);
        if (dismissButton == null) return null;

        applyDismissButtonFont(customFont, dismissButton);
        applyDismissButtonColors(dismissButton);
        return Unit.INSTANCE;
    }

    /**
     * The background tint comes from the primary color in settings, while the text stays white
     * whatever the IBGTheme or light/dark theme is.
     */
    @SuppressLint("InlinedApi")
    private static final void applyReplyButtonColors(Button replyButton) {
        int primaryColor = SettingsManager.getInstance().getPrimaryColor();

        setButtonTint(replyButton, primaryColor);
        replyButton.setTextColor(Color.WHITE);
    }

    /**
     * Neither color depends on IBGTheme or on the light/dark theme: the background tint is white
     * and the text is a fixed grey.
     */
    private static final void applyDismissButtonColors(Button dismissButton) {
        setButtonTint(dismissButton, Color.WHITE);
        dismissButton.setTextColor(0xFF9B9B9B);
    }

    /**
     * Any theme other than the light one picks the dark value, including a null result from
     * getTheme. For the sender name, light gives 0xFF4A4A4A and any other theme gives white.
     */
    private static final int selectThemeColor(int light, int dark) {
        InstabugColorTheme theme = Instabug.getTheme();
        return (theme != InstabugColorTheme.InstabugColorThemeLight) ? dark : light;
    }

    /**
     * API 21 and above use a tint list. Older versions multiply the color into the existing
     * background drawable, so white (as used for the dismiss button) leaves that drawable's colors
     * unchanged.
     */
    private static final void setButtonTint(Button button, int color) {
        if (BuildFieldsProvider.INSTANCE.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            Drawable drawable = button.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Nothing is cached, so one applyTheme pass reads the settings several times and may see
     * different results if the theme changes between reads.
     */
    @Nullable
    private static final IBGTheme getCurrentTheme() {
        return SettingsManager.getInstance().getIBGTheme();
    }

    /**
     * With a theme, the CTA font and style are used, and applyTextFont falls back to customFont.
     * Without a theme, only the custom font is set and no style is applied.
     */
    private static final void applyReplyButtonFont(Typeface customFont, Button replyButton) {
        IBGTheme theme = getCurrentTheme();
        if (theme != null) {
            applyTextFont(
                    replyButton,
                    theme.getCtaTextFont(),
                    theme.getCtaTextStyle(),
                    customFont
            );
        } else if (customFont != null) {
            replyButton.setTypeface(customFont);
        }
    }

    /**
     * Follows the same rules as the reply button, using the same CTA font and style from the
     * theme.
     */
    private static final void applyDismissButtonFont(Typeface customFont, Button dismissButton) {
        IBGTheme theme = getCurrentTheme();
        if (theme != null) {
            applyTextFont(
                    dismissButton,
                    theme.getCtaTextFont(),
                    theme.getCtaTextStyle(),
                    customFont
            );
        } else if (customFont != null) {
            dismissButton.setTypeface(customFont);
        }
    }

    /**
     * The font is set before the color; both steps read the theme separately.
     */
    private static final void styleSenderName(View view, Typeface customFont) {
        TextView senderNameTextView = view.findViewById(R.id.senderNameTextView);
        if (senderNameTextView == null) return;

        applySenderNameFont(customFont, senderNameTextView);
        applySenderNameColor(senderNameTextView);
    }

    private static final void applySenderNameFont(Typeface customFont, TextView senderNameTextView) {
        IBGTheme theme = getCurrentTheme();
        if (theme != null) {
            applyTextFont(
                    senderNameTextView,
                    theme.getPrimaryTextFont(),
                    theme.getPrimaryTextStyle(),
                    customFont
            );
        } else if (customFont != null) {
            senderNameTextView.setTypeface(customFont);
        }
    }

    /**
     * A theme color of 0 counts as unset and falls back to the light/dark default.
     */
    private static final void applySenderNameColor(TextView senderNameTextView) {
        IBGTheme theme = getCurrentTheme();
        @SuppressLint("ResourceType") int primaryTextColor = (theme != null && theme.getPrimaryTextColor() != 0)
                ? theme.getPrimaryTextColor()
                : selectThemeColor(0xFF4A4A4A, 0xFFFFFFFF);
        senderNameTextView.setTextColor(primaryTextColor);
    }

    private static final void styleSenderMessage(View view, Typeface customFont) {
        TextView senderMessageTextView = view.findViewById(R.id.senderMessageTextView);
        if (senderMessageTextView == null) return;

        applySenderMessageFont(senderMessageTextView, customFont);
        applySenderMessageColor(senderMessageTextView);
    }

    private static final void applySenderMessageFont(TextView senderMessageTextView, Typeface customFont) {
        IBGTheme theme = getCurrentTheme();
        if (theme != null) {
            applyTextFont(
                    senderMessageTextView,
                    theme.getSecondaryTextFont(),
                    theme.getSecondaryTextStyle(),
                    customFont
            );
        } else if (customFont != null) {
            senderMessageTextView.setTypeface(customFont);
        }
    }

    /**
     * A theme color of 0 counts as unset. The fallback is 0xFF8A8A8F in the light theme and
     * 0xFFD7D7D7 otherwise.
     */
    private static final void applySenderMessageColor(TextView senderMessageTextView) {
        IBGTheme theme = getCurrentTheme();
        @SuppressLint("ResourceType") int secondaryTextColor = (theme != null && theme.getSecondaryTextColor() != 0)
                ? theme.getSecondaryTextColor()
                : selectThemeColor(0xFF8A8A8F, 0xFFD7D7D7);
        senderMessageTextView.setTextColor(secondaryTextColor);
    }

    /**
     * Uses the theme background color when it is nonzero. Otherwise it uses white in the light
     * theme and 0xFF424242 otherwise.
     */
    private static final void applyLayoutBackground(View view) {
        IBGTheme theme = getCurrentTheme();

        RelativeLayout notificationLayout = view.findViewById(R.id.instabug_notification_layout);
        if (notificationLayout == null) return;

        @SuppressLint("ResourceType") int layoutBackgroundColor = (theme != null && theme.getBackgroundColor() != 0)
                ? theme.getBackgroundColor()
                : selectThemeColor(0xFFFFFFFF, 0xFF424242);
        notificationLayout.setBackgroundColor(layoutBackgroundColor);
    }

    /**
     * Returns null without using the context when the CUSTOM_FONT feature is disabled.
     */
    @Nullable
    public static final Typeface loadCustomFont(Context context) {
        Typeface typeface = null;

        boolean isFontApplicable = InstabugCore.isFeatureEnabled("CUSTOM_FONT");
        if (isFontApplicable) {
            // Any Throwable from font loading is caught so that the caller always gets a value
            // back. A failure is only logged, never rethrown, so a missing or broken font leaves
            // the notification with its default typeface instead of crashing. A successful load
            // can still yield null when the context is null or the font resource resolves to
            // nothing.
            try {
                typeface = context != null ? ResourcesCompat.getFont(context, R.font.instabug_custom_font) : null;
            } catch (Throwable e) {
                InstabugSDKLogger.w("IBG-BR", "Chats notification view: custom font not overridden");
            }
        }
        return typeface;
    }

    private static final void applyTextFont(TextView textView, Typeface themeFont, int textStyle, Typeface customFont) {
        // The theme's font takes precedence over the custom font. When both are null, the view's
        // current typeface is kept so that the text style can still be applied to it.
        Typeface applicableFont = (themeFont != null) ? themeFont : customFont;
        if (applicableFont == null) {
            applicableFont = textView.getTypeface();
        }
        // The text style is applied even when the typeface is unchanged, so a theme can make text
        // bold or italic without supplying a font.
        textView.setTypeface(applicableFont, textStyle);
    }

    /**
     * A null view is a no-op. The font is loaded once and shared by the four text steps, and the
     * layout background does not use it. Each step checks for its own view, so a layout missing
     * some ids is still partly styled.
     */
    public static final void applyTheme(@Nullable View view) {
        if (view == null) return;

        Context context = view.getContext();
        Typeface customFont = loadCustomFont(context);

        styleReplyButton(view, customFont);
        styleDismissButton(view, customFont);
        styleSenderName(view, customFont);
        styleSenderMessage(view, customFont);
        applyLayoutBackground(view);
    }
}
