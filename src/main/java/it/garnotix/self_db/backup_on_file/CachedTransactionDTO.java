package it.garnotix.self_db.backup_on_file;

/**
 * One machine reply kept in the backup file (Gson): the packet and when it was received (millis).
 */
public class CachedTransactionDTO {
    private final String accessPacket;
    private final long timeStamp;

    public CachedTransactionDTO(String accessPacket, long timeStamp) {
        this.accessPacket = accessPacket;
        this.timeStamp = timeStamp;
    }

    public String getAccessPacket() {
        return accessPacket;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
