package it.garnotix.myapplication;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.List;

import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * The sidebar opened by the menu item of the bottom bar of every screen but MainActivity, with the
 * items of MainActivity's own sidebar (R.array.sidebar_items). Profile, Messages and Info open
 * their screens; Sync and Logout go back to MainActivity, which runs them with its
 * SendTransactionsManager: coming back to the front, MainActivity syncs (onStart), and the extra
 * SIDEBAR_POSITION = 5 asks it to log out.
 */
public class SidebarActivity extends ActivityWithDialogs implements SidebarAdapter.OnItemClickListener {

    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidebar);
        dbManager = DBManager.getInstance(this);

        RecyclerView recyclerView = findViewById(R.id.sidebar_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new SidebarAdapter(getResources().getStringArray(R.array.sidebar_items), this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    openWalletScreen(false);
                    break;
                case R.id.bottom_navigation_view_gifts:
                    openWalletScreen(true);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    // il menu chiude la sidebar
                    finish();
                    break;
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onClick(int position) {
        switch (position) {
            case 1:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, ChooseMessageTypeActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, DisclaimerActivity.class));
                break;
            case 4:
            case 5:
                // MainActivity torna in primo piano (le schermate sopra di lei vengono chiuse)
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainActivityIntent.putExtra("SIDEBAR_POSITION", position);
                startActivity(mainActivityIntent);
                finish();
                break;
        }
    }

    // 0 wallet: avviso; 1 wallet: la sua schermata; 2 wallet: scelta
    private void openWalletScreen(boolean gifts) {
        List<Wallet> wallets = dbManager.getAllWallets();
        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                goToWallet(wallets.get(0).getId(), gifts);
                break;
            case 2:
                showAlertDialogWithWallets(wallets.get(0), wallets.get(1),
                        v -> goToWallet(wallets.get(0).getId(), gifts),
                        v -> goToWallet(wallets.get(1).getId(), gifts));
                break;
        }
    }

    private void goToWallet(int walletId, boolean gifts) {
        if (gifts) WalletChoiceUtil.goToGiftActivity(this, walletId);
        else WalletChoiceUtil.goToSummaryActivity(this, walletId);
        finish();
    }
}
