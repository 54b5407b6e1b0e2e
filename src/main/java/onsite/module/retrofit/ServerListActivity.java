/*
 * Shows a screen listing the configured server ids. Each row takes its title from the env
 * manager's value array, and its detail lists that server's URL in every environment. Tapping a
 * row makes its id the current environment through RestClient.selectServer. onCreate wires a
 * vertical RecyclerView to a ServerAdapter, which reads its arrays once when it is constructed.
 */
package onsite.module.retrofit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ServerEnv;

import java.util.List;

/**
 * Lists the configured servers together with the URL of every environment. A tap on a row selects
 * that server.
 */
public class ServerListActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.ACTIVITY_LAYOUT);

        RecyclerView recyclerView = findViewById(ViewIds.RECYCLER_ID);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ServerAdapter serverAdapter = new ServerAdapter();
        recyclerView.setAdapter(serverAdapter);

    }

    private static class ServerViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView detail;

        ServerViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.TITLE_ID);
            detail = itemView.findViewById(ViewIds.DETAIL_ID);
        }

    }

    private static class ServerAdapter extends RecyclerView.Adapter<ServerViewHolder> {

        private String[] names;
        private String[] urls;

        /**
         * Titles come from getEnvValues and ids from getEnvNames, read as parallel arrays: row i
         * pairs names[i] with urls[i]. So urls must be at least as long as names, which sets the
         * row count.
         */
        ServerAdapter() {
            names = RestClient.getSettings().getEnvValues();
            urls = RestClient.getSettings().getEnvNames();
        }

        @Override
        public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.ITEM_LAYOUT, parent, false);
            return new ServerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ServerViewHolder holder, int position) {
            String name = names[position];
            holder.title.setText(name);
            String url = urls[position];
            StringBuilder stringBuilder = new StringBuilder();
            List<ServerEnv> envs = RestClient.getSettings().getEnvs();
            // Lists every environment for this id, one line each with no trailing newline; for two
            // envs A and B it reads A : url of A, newline, B : url of B.
            for ( int idx = 0; idx < envs.size(); idx++ ) {
                ServerEnv serverEnv = envs.get(idx);
                stringBuilder.append(serverEnv.getName() + " : " + serverEnv.getUrl(url));
                if ( idx < envs.size() - 1 ) {
                    stringBuilder.append('\n');
                }
            }
            holder.detail.setText(stringBuilder.toString());
            // Only changes the environment id that RestClient.getBaseUrl returns; the list itself
            // is not redrawn.
            holder.itemView.setOnClickListener(v -> RestClient.selectServer(url));
        }

        @Override
        public int getItemCount() {
            return names.length;
        }

    }

}
