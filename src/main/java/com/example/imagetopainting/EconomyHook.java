package com.example.imagetopainting;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Charges players through Vault's economy provider. Without Vault or a provider, hasEconomy() is
 * false and the plugin still runs.
 */
public final class EconomyHook {
    private Economy economy;

    /**
     * Looks the provider up again, so a reload picks up one registered after enable.
     */
    public void init() {
        try {
            RegisteredServiceProvider<Economy> provider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
            economy = provider == null ? null : provider.getProvider();
        } catch (NoClassDefFoundError missingVault) {
            economy = null;
        }
    }

    public boolean hasEconomy() {
        return economy != null;
    }

    /**
     * Withdraws the amount when the player has it. Otherwise nothing is taken and the charge is not
     * allowed.
     */
    public Charge charge(Player player, double amount) {
        if (economy == null || !economy.has(player, amount) || !economy.withdrawPlayer(player, amount).transactionSuccess()) {
            return new Charge(false, 0.0, null, null);
        }
        return new Charge(true, amount, economy, player);
    }

    public static final class Charge {
        private final boolean allowed;
        private final double amount;
        private final Economy economy;
        private final Player player;
        private boolean refunded;

        private Charge(boolean allowed, double amount, Economy economy, Player player) {
            this.allowed = allowed;
            this.amount = amount;
            this.economy = economy;
            this.player = player;
        }

        /**
         * Allowed, and charges nothing, so its refund does nothing.
         */
        public static Charge free() {
            return new Charge(true, 0.0, null, null);
        }

        public boolean allowed() {
            return allowed;
        }

        public boolean charged() {
            return economy != null;
        }

        public double amount() {
            return amount;
        }

        /**
         * Deposits a taken amount back, once.
         */
        public void refund() {
            if (charged() && !refunded) {
                refunded = true;
                economy.depositPlayer(player, amount);
            }
        }
    }
}
