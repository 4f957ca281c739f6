package ws.cysano.im.ui.login_registe;

import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;

/**
 * The password setup screen (layout setup_login_password) that ActivateActivity opens outside the
 * vault package: the same screen and flow as VaultSetupPasswordActivity, whose log tag is already
 * "SetupPasswordActivity". The "activity" extra names the caller.
 */
public class SetupPasswordActivity extends VaultSetupPasswordActivity {
}
