/*
 * Maps the emulated platform to ROM file rules, preference XML, string resources, storage paths
 * and cheat-code length limits. Every method picks its result by comparing the fixed string "GBA"
 * with platform names, in if-else chains or a string switch, and falls back to a default when no
 * name matches. The methods share no state and can be called in any order. Only isSupportedRom
 * reaches outside the class, through FileUtility for the extension and, in its PSX branch,
 * EmuEngine.
 */
package com.valranex.utility;

import android.os.Environment;

import com.valranex.EmuEngine;
import com.vmgba.lite.R;

/**
 * プラットフォーム関連のデータを管理する
 */

public class PlatformConfig {

    /**
     * チートコードを利用可能か？
     */
    public static boolean supportsCheats() {

        // The list names five platforms but not GBA, so with the fixed name "GBA" every comparison
        // fails and the result is false.
        return "GBA".equals("NES") ||
                "GBA".equals("SNES") ||
                "GBA".equals("PCE") ||
                "GBA".equals("MD") ||
                "GBA".equals("PSX");

    }


    /**
     * 拡張子がこのプラットフォームの rom か判定する（PSX では isEmit のときエンジンで rom を確認する）
     */
    public static boolean isSupportedRom(String file, boolean isEmit){
        // Starts false, so an extension that no branch accepts returns false.
        boolean ret = false;
        String ext = FileUtility.getExtension(file);

        // Branches are tried in order and the first matching platform name decides, so only one
        // extension test runs per call.
        if("GBA".equals("WSC")) {

            if(ext.equalsIgnoreCase("ws") ||
                    ext.equalsIgnoreCase("wsc")) {

                ret = true;

            }

        }
        else if("GBA".equals("NES")) {

            if(ext.equalsIgnoreCase("nes") ||
                    ext.equalsIgnoreCase("fds")) {

                ret = true;

            }

        }
        else if("GBA".equals("SNES")) {

            if(ext.equalsIgnoreCase("smc") ||
                    ext.equalsIgnoreCase("sfc")) {

                ret = true;

            }

        }
        else if("GBA".equals("GBA")) {

            // This branch matches the fixed name: only a "gba" extension is accepted, ignoring
            // case, so "Game.GBA" passes and "game.gb" fails.
            if (ext.equalsIgnoreCase("gba"))
                ret = true;

        }
        else if("GBA".equals("PCE")) {

            if (ext.equalsIgnoreCase("pce"))
                ret = true;

        }
        else if("GBA".equals("MD")) {

            if (ext.equalsIgnoreCase("smd") || ext.equalsIgnoreCase("gen") || ext.equalsIgnoreCase("sms") || ext.equalsIgnoreCase("gg"))
                ret = true;

        }
        else if("GBA".equals("PSX")) {

            if (ext.equalsIgnoreCase("iso") ||
                    ext.equalsIgnoreCase("cue") ||
                    ext.equalsIgnoreCase("bin") ||
                    ext.equalsIgnoreCase("mdf") ||
                    ext.equalsIgnoreCase("pbp") ||
                    ext.equalsIgnoreCase("toc") ||
                    ext.equalsIgnoreCase("bin") ||
                    ext.equalsIgnoreCase("mdf") ||
                    ext.equalsIgnoreCase("cbn")||
                    ext.equalsIgnoreCase("m3u")||
                    ext.equalsIgnoreCase("img")
                    ) {
                // Only files whose extension is in the list above can reach checkRom; any other
                // extension returns false without calling the engine.
                if (isEmit)
                    ret = EmuEngine.checkRom(file);
                else
                    ret = true;
            }


        }
        else if("GBA".equals("N64")) {
            if (ext.equalsIgnoreCase("n64") || ext.equalsIgnoreCase("v64"))
                ret = true;
        }
        else if("GBA".equals("NDS")) {
            if (ext.equalsIgnoreCase("nds"))
                ret = true;
        }
        else if("GBA".equals("PSP")) {
            if (ext.equalsIgnoreCase("iso"))
                ret = true;
        }
        else {

            // Reached only when no platform name matches; accepts gb and gbc.
            if(ext.equalsIgnoreCase("gb") ||
                    ext.equalsIgnoreCase("gbc")) {

                ret = true;

            }

        }

        return ret;
    }

    public static int getUnitPreferenceXml() {
        // GBC, WSC, NES, MD and PSX have their own XML. "GBA" is none of these, so the shared
        // R.xml.preference_unit is returned.
        if("GBA".equals("GBC")) {
            return R.xml.preference_unit_gbc;
        }
        else if("GBA".equals("WSC")) {
            return R.xml.preference_unit_wsc;
        }
        else if ("GBA".equals("NES")) {
            return R.xml.preference_unit_nes;
        }
        else if ("GBA".equals("MD")) {
            return R.xml.preference_unit_md;
        }
        else if ("GBA".equals("PSX")) {
            return R.xml.preference_unit_psx;
        }

        return R.xml.preference_unit;
    }

    /**
     * チート対応時に help ボタン押下時に表示するメッセージを取得
     * @return 文字列リソースID
     */
    public static int getCheatHelpMessage() {

        if("GBA".equals("WSC")) {
            return R.string.action_cheat_help_message_wsc;
        }
        else if("GBA".equals("NES")) {
            return R.string.action_cheat_help_message_nes;
        }
        else if("GBA".equals("SNES")) {
            return R.string.action_cheat_help_message_snes;
        }
        else if("GBA".equals("GBA")) {
            // Taken for the fixed name "GBA", returning the GBA help text. GBC and any unlisted
            // names fall through to the GBC message at the end.
            return R.string.action_cheat_help_message_gba;
        }
        else if("GBA".equals("PCE")) {
            return R.string.action_cheat_help_message_pce;
        }
        else if("GBA".equals("MD")) {
            return R.string.action_cheat_help_message_md;
        }
        else if("GBA".equals("PSX")) {
            return R.string.action_cheat_help_message_psx;
        }

        return R.string.action_cheat_help_message_gbc;
    }

    /**
     * チートコードのサンプルを取得
     * @return 文字列リソースID
     */
    public static int getCheatCodeSample() {

        if("GBA".equals("WSC")) {
            return R.string.action_cheat_code_sample_wsc;
        }
        else if("GBA".equals("NES")) {
            return R.string.action_cheat_code_sample_nes;
        }
        else if("GBA".equals("SNES")) {
            return R.string.action_cheat_code_sample_snes;
        }
        else if("GBA".equals("GBA")) {
            // Matched for "GBA"; the GBC sample is the fallback for any unlisted name.
            return R.string.action_cheat_code_sample_gba;
        }
        else if("GBA".equals("PCE")) {
            return R.string.action_cheat_code_sample_pce;
        }
        else if("GBA".equals("MD")) {
            return R.string.action_cheat_code_sample_md;
        }
        else if("GBA".equals("PSX")) {
            return R.string.action_cheat_code_sample_psx;
        }

        return R.string.action_cheat_code_sample_gbc;
    }

    /**
     * rom ディレクトリを取得
     */
    public static String getRomDirectory() {

        // Root of external storage. For "GBA" the result is root + "/ConsoleGames" + "/gba/",
        // ending in a slash.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

        String emulatorPath = sdcard + "/ConsoleGames";

        if ("GBA".equals("WSC")) {
            return emulatorPath + "/wsc/";
        } else if ("GBA".equals("NES")) {
            return emulatorPath + "/nes/";
        } else if ("GBA".equals("SNES")) {
            return emulatorPath + "/snes/";
        } else if ("GBA".equals("GBA")) {
            return emulatorPath + "/gba/";
        } else if ("GBA".equals("PCE")) {
            return emulatorPath + "/pce/";
        } else if ("GBA".equals("MD")) {
            return emulatorPath + "/md/";
        } else if ("GBA".equals("PSX")) {
            return emulatorPath + "/psx/";
        } else if ("GBA".equals("N64")) {
            return emulatorPath + "/n64/";
        } else if ("GBA".equals("NDS")) {
            return emulatorPath + "/nds/";
        } else if ("GBA".equals("PSP")) {
            return emulatorPath + "/psp/";
        }
        // The fallback sits directly under the storage root in VMgbc, not under ConsoleGames.
        return sdcard + "/VMgbc/";
    }

    /**
     * Returns a store page address. MD, N64, NDS and PSP have no entry and get the default page.
     */
    public static String getStoreUrl() {

        if("GBA".equals("WSC")) {
            return "https://play.google.com/store/apps/details?id=com.example.wsc";
        }
        else if("GBA".equals("NES")) {
            return "https://play.google.com/store/apps/details?id=com.example.nes";
        }
        else if("GBA".equals("SNES")) {
            return "https://play.google.com/store/apps/details?id=com.example.snes";
        }
        else if("GBA".equals("GBA")) {
            return "https://play.google.com/store/apps/details?id=com.example.gba";
        }
        else if("GBA".equals("PCE")) {
            return "https://play.google.com/store/apps/details?id=com.example.pce";
        }
        else if("GBA".equals("PSX")) {
            return "https://play.google.com/store/apps/details?id=com.example.psx";
        }
        return "https://play.google.com/store/apps/details?id=com.example.gbc.pro";
    }

    public static int getRomNotFoundMessage() {

        if("GBA".equals("WSC")) {
            return R.string.string_not_found_rom_wsc;
        }
        else if("GBA".equals("GBA")) {
            // Selected for "GBA", returning the GBA-specific not-found text.
            return R.string.string_not_found_rom_gba;
        }
        else if("GBA".equals("NES")) {
            return R.string.string_not_found_rom_nes;
        }
        else if("GBA".equals("SNES")) {
            return R.string.string_not_found_rom_snes;
        }
        else if("GBA".equals("PCE")) {
            return R.string.string_not_found_rom_pce;
        }

        else if("GBA".equals("MD")) {
            return R.string.string_not_found_rom_md;
        }

        else if("GBA".equals("PSX")) {
            return R.string.string_not_found_rom_psx;
        }

        // N64, NDS and PSP share this GBC message.
        return R.string.string_not_found_rom_gbc;

    }

    public static String getBoxArtQuery() {

        if("GBA".equals("GBC")) {
            return "GameBoy+box+art+";
        }
        else if("GBA".equals("WSC")) {
            return "WonderSwan+box+art+";
        }
        else if("GBA".equals("NES")) {
            return "NES+box+art+";
        }
        else if("GBA".equals("SNES")) {
            return "SNES+box+art+";
        }
        else if("GBA".equals("PCE")) {
            return "PCE+box+art+";
        }
        else if("GBA".equals("MD")) {
            return "MEGA+DRIVE+box+art+";
        }
        else if("GBA".equals("PSX")) {
            return "PS1+box+art+";
        }

        // Reached for "GBA", since no branch above names it; the words are joined by plus signs
        // and end in one.
        return "Game+Boy+Advance+box+art+";
    }

    /**
     * チートコードの最大値（文字の数）を返す
     *
     * @return 文字数
     */
    public static int getCheatCodeMaxLength() {

        // A switch on the literal "GBA" always lands in case "GBA" and returns 3; a name not
        // listed would get 4 from the default.
        switch( "GBA" )
        {
            case "WSC":
                return 14;

            case "GBC":
                return 10;

            case "GBA":
                return 3;

            case "NES":
                return 16;

            case "SNES":
                return 8;

            case "PCE":
                return 4;

            case "MD":
                return 4;

            case "PSX":
                return 4;

            case "N64":
                return 4;
            case "NDS":
                return 4;
            case "PSP":
                return 16;
            default:
                break;
        }

        return 4;
    }

    /**
     * チートコードの最小値（文字の数）を返す
     *
     * @return 文字数
     */
    public static int getCheatCodeMinLength() {

        // Returns 2 for "GBA". In every case and in the default, the minimum is at least one below
        // the matching maximum from getCheatCodeMaxLength, e.g. NES 15 to 16, PSP 9 to 16.
        switch( "GBA" )
        {
            case "NES":
                return 15;

            case "SNES":
                return 7;

            case "WSC":
                return 9;

            case "GBC":
                return 9;

            case "GBA":
                return 2;

            case "PCE":
                return 3;

            case "MD":
                return 3;

            case "PSX":
                return 3;
            case "N64":
                return 3;
            case "NDS":
                return 3;
            case "PSP":
                return 9;
            default:
                break;
        }

        return 3;
    }
}
