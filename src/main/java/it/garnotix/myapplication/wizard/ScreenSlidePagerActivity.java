package it.garnotix.myapplication.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.garnotix.myapplication.R;

/**
 * The wizards of the app, one page after the other: WELCOME at the first start (LoginActivity),
 * CREATE_WALLET while the user has no wallet and WALLET_CREATED after the first activation
 * (MainActivity, with the extras merchantName and HAS_LOYALTY_CARD). Each wizard leaves its flag in
 * the preferences, so that the screen that started it does not start it again on its return.
 */
public class ScreenSlidePagerActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private AppCompatButton nextButton;
    private List<String> titles;
    private List<String> texts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide_pager);

        WizardType wizardType = (WizardType) getIntent().getSerializableExtra("WIZARD_TYPE");
        if (wizardType == null) {
            finish();
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("myPreferences", MODE_PRIVATE).edit();
        int imageRes;
        switch (wizardType) {
            case CREATE_WALLET:
                titles = Arrays.asList(getResources().getStringArray(R.array.wizard_create_wallet_titles));
                texts = Arrays.asList(getResources().getStringArray(R.array.wizard_create_wallet_texts));
                imageRes = R.drawable.img_wizard_create_wallet;
                // MainActivity salta il wizard al ritorno e poi azzera il flag
                editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true);
                break;
            case WALLET_CREATED:
                boolean hasLoyaltyCard = getIntent().getBooleanExtra("HAS_LOYALTY_CARD", false);
                titles = new ArrayList<>();
                texts = new ArrayList<>();
                titles.add(getString(R.string.wizard_wallet_created_title, getIntent().getStringExtra("merchantName")));
                texts.add(getString(R.string.wizard_wallet_created_text));
                if (hasLoyaltyCard) {
                    titles.add(getString(R.string.wizard_loyalty_card_title));
                    texts.add(getString(R.string.wizard_loyalty_card_text));
                }
                imageRes = R.drawable.img_wizard_wallet_created;
                // MainActivity al ritorno mostra l'avviso della carta fedelta'
                editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", hasLoyaltyCard);
                break;
            default:
                titles = Arrays.asList(getResources().getStringArray(R.array.wizard_welcome_titles));
                texts = Arrays.asList(getResources().getStringArray(R.array.wizard_welcome_texts));
                imageRes = R.drawable.img_wizard_welcome;
                // LoginActivity non mostra piu' il wizard e passa ai permessi
                editor.putBoolean("WIZARD_WAS_SHOWN", true);
                break;
        }
        editor.apply();

        viewPager = findViewById(R.id.wizard_pager);
        viewPager.setAdapter(new PageAdapter(imageRes));
        nextButton = findViewById(R.id.wizard_next_button);
        AppCompatButton skipButton = findViewById(R.id.wizard_skip_button);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }
        });
        updateButtons(0);

        skipButton.setOnClickListener(v -> finish());
        nextButton.setOnClickListener(v -> {
            int current = viewPager.getCurrentItem();
            if (current < titles.size() - 1) {
                viewPager.setCurrentItem(current + 1);
            } else {
                finish();
            }
        });
    }

    private void updateButtons(int position) {
        boolean lastPage = position == titles.size() - 1;
        nextButton.setText(lastPage ? R.string.wizard_done : R.string.wizard_next);
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

        private final int imageRes;

        PageAdapter(int imageRes) {
            this.imageRes = imageRes;
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_screen_slide_page, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
            holder.image.setImageResource(imageRes);
            holder.title.setText(titles.get(position));
            holder.text.setText(texts.get(position));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }

        class PageViewHolder extends RecyclerView.ViewHolder {
            final AppCompatImageView image;
            final AppCompatTextView title;
            final AppCompatTextView text;

            PageViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.wizard_page_image);
                title = view.findViewById(R.id.wizard_page_title);
                text = view.findViewById(R.id.wizard_page_text);
            }
        }
    }
}
