/*
 * UpdateHandler maps stored ints to these constants by position, so their order matters.
 */
package online.brinedor.game;

public enum UpdateState {
    None,
    CheckApkUpdates,
    CheckDataUpdates,
    RequestSync,
    NoUpdates,
    PendingApkUpdate,
    PendingDataUpdate,
    InstallDataUpdate,
    UpdateCancelled,
    CheckUpdateError
}
