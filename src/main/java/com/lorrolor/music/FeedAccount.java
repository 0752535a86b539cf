package com.lorrolor.music;

/**
 * Player-side selection shared by the station list, the grid and the mini player. This is not
 * com.lorrolor.radio.FeedAccount: it only records which kind of source the mini player plays and
 * which entry of it.
 */
public class FeedAccount {

    public enum AccountType {
        AT_LISTENLIVE
    }

    private static final FeedAccount ourInstance = new FeedAccount();

    private AccountType acctTypePlayer = AccountType.AT_LISTENLIVE;
    /**
     * -1 means nothing has been chosen for the player yet.
     */
    private int selectionIndexPlayer = -1;

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private FeedAccount() {
    }

    public void setAcctTypePlayer(AccountType acctTypePlayer) {
        this.acctTypePlayer = acctTypePlayer;
    }

    public int getSelectionIndexPlayer() {
        return selectionIndexPlayer;
    }

    public void setSelectionIndexPlayer(int selectionIndexPlayer) {
        this.selectionIndexPlayer = selectionIndexPlayer;
    }
}
