/*
 * Keeps a JSON map from wallet id to a list of cached replies. Every public method reads the whole
 * file into memory, works on that map, and, when it changed something, writes the whole map back.
 * The methods are synchronized on the instance, so read-then-write sequences in one manager never
 * interleave. Separate managers on the same file are not coordinated. A missing or unreadable file
 * counts as an empty map, so the next write replaces it with only the new content.
 */
package it.garnotix.self_db.backup_on_file;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every machine reply in a JSON file, per wallet id, until the backend has acknowledged the
 * wallet's transactions. The file lives outside the database, so it survives the wipe of local
 * data (logout, forced reset) and the next login sends what is left to the recovery endpoint.
 * Content: {"walletId": [{"accessPacket": "...", "timeStamp": millis}, ...], ...}
 */
public class BackupOnFileManager {
    private static final String LOG_TAG = "BackupOnFileManager";
    /**
     * The TypeToken keeps the generic type, so Gson builds a LinkedHashMap (wallets stay in file
     * order) holding lists of CachedTransactionDTO instead of untyped maps.
     */
    private static final Type CONTENT_TYPE = new TypeToken<LinkedHashMap<String, List<CachedTransactionDTO>>>() {}.getType();

    private final File backupFile;
    private final Gson gson = new Gson();

    public BackupOnFileManager(File backupFile) {
        this.backupFile = backupFile;
    }

    /**
     * Appends after any earlier replies of the wallet, under its id as a decimal string (7 becomes
     * "7"), then rewrites the entire file.
     */
    public synchronized void addTransaction(int walletId, CachedTransactionDTO cachedTransaction) {
        Map<String, List<CachedTransactionDTO>> content = read();
        List<CachedTransactionDTO> walletTransactions = content.get(String.valueOf(walletId));
        if (walletTransactions == null) {
            walletTransactions = new ArrayList<>();
            content.put(String.valueOf(walletId), walletTransactions);
        }
        walletTransactions.add(cachedTransaction);
        write(content);
    }

    /**
     * Returns a new array, possibly empty but never null, including for an unknown wallet or one
     * stored as JSON null.
     */
    public synchronized CachedTransactionDTO[] getTransactions(int walletId) {
        List<CachedTransactionDTO> walletTransactions = read().get(String.valueOf(walletId));
        return walletTransactions == null ? new CachedTransactionDTO[0] : walletTransactions.toArray(new CachedTransactionDTO[0]);
    }

    public synchronized void removeTransactions(int walletId) {
        Map<String, List<CachedTransactionDTO>> content = read();
        // The file is rewritten only when the key existed, so removing an unknown id neither
        // touches nor creates the file.
        if (content.remove(String.valueOf(walletId)) != null) {
            write(content);
        }
    }

    public synchronized boolean containsTransactions() {
        for (List<CachedTransactionDTO> walletTransactions : read().values()) {
            // A wallet key left with a null or empty list does not count as pending data.
            if (walletTransactions != null && !walletTransactions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Map<String, List<CachedTransactionDTO>> read() {
        Map<String, List<CachedTransactionDTO>> content = null;
        if (backupFile.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(backupFile), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which becomes an empty map below.
                content = gson.fromJson(reader, CONTENT_TYPE);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore in lettura del file di backup: " + e.getMessage());
            }
        }
        return content == null ? new LinkedHashMap<>() : content;
    }

    private void write(Map<String, List<CachedTransactionDTO>> content) {
        File folder = backupFile.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            // A failed mkdirs is only logged; the write below is still attempted and its
            // IOException is caught.
            Log.e(LOG_TAG, "Errore: cartella di backup non creata: " + folder);
        }
        // FileOutputStream truncates the file first, so a failure mid-write can leave it partial;
        // callers are not told of any failure.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(backupFile), StandardCharsets.UTF_8)) {
            gson.toJson(content, CONTENT_TYPE, writer);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore in scrittura del file di backup: " + e.getMessage());
        }
    }
}
