/*
 * Runs Utils and PanelDetection under Robolectric, feeding them Settings.Global values through the
 * application's content resolver, and checks channel and module labels, the account hash, the
 * proxy switch and the panel family type.
 */
package com.norletor.reportservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.commonframework.ModuleType;
import com.norletor.lib.Updater.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void channelAndModuleNames() {
        // Labels are compared in enum declaration order, so STABLE, BETA, ALPHA and UNKNOWN must
        // give Stable, Beta, Developer and an empty string.
        assertEquals(List.of("Stable", "Beta", "Developer", ""),
                Arrays.stream(Channel.values()).map(Utils::formatUpdateChannel).collect(Collectors.toList()));
        // Likewise Legacy, Education, Enterprise and Unknown must give LEGACY, EDU, ENT and an
        // empty string.
        assertEquals(List.of("LEGACY", "EDU", "ENT", ""),
                Arrays.stream(ModuleType.values()).map(Utils::formatModuleType).collect(Collectors.toList()));
    }

    @Test
    public void accountHashIsLowerCaseSha256Hex() {
        assertEquals("c23dc066242610b52113e4d31e1aeafaef0141810abbf1ab6921000d7da34b9d",
                Utils.generateSmartAccountHash("alice@school.edu"));
    }

    @Test
    public void proxyNeedsItsRegionUrlAsWellAsTheBetaFlag() {
        Settings.Global.putInt(app.getContentResolver(), "beta_feature_mixpanel_proxy", 1);
        // Only the beta flag is written and no region URL, so the proxy must stay off.
        assertFalse(Utils.isMixpanelProxyEnabled(app));
    }

    @Test
    public void panelFamilyTypeFromSmartSettingsElseNoBoard() {
        assertEquals("No Board", PanelDetection.getPanelFamilyType(app));
        Robolectric.setupContentProvider(SmartSettingsProvider.class, "com.android.providers.smartsettings");
        // Registering the provider alone is not enough: with no panel_model value it returns no
        // row, so the default remains.
        assertEquals("No Board", PanelDetection.getPanelFamilyType(app));
        Settings.Global.putString(app.getContentResolver(), "panel_model", "7000");
        assertEquals("7000", PanelDetection.getPanelFamilyType(app));
    }
}
