package common;

public interface BroadcastCallback {
}
