package com.jalmeno.Main.ble;

import com.jalmeno.Main.Global;

/**
 * For a control being dragged: only the newest command is sent, once the control has been quiet
 * for a short gap. running is true while a command waits.
 */
public class DelaySender {
    private static final long QUIET_MS = 200;

    private final CommandSender commandSender;
    private byte[] newestCommand;
    public volatile boolean running = false;

    private final Runnable sendNewest = new Runnable() {
        @Override
        public void run() {
            commandSender.Send(newestCommand);
            running = false;
        }
    };

    public DelaySender(CommandSender commandSender) {
        this.commandSender = commandSender;
    }

    public void AddCommand(byte[] cmd) {
        newestCommand = cmd;
        running = true;
        Global.handlerDelayPost.removeCallbacks(sendNewest);
        Global.handlerDelayPost.postDelayed(sendNewest, QUIET_MS);
    }
}
