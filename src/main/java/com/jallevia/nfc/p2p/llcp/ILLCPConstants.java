/*
 * Gathers the constants this link layer shares: frame type codes, more type codes, default values,
 * mode and link-state numbers, and bit masks for an NDEF record header byte.
 */
package com.jallevia.nfc.p2p.llcp;

public abstract interface ILLCPConstants
{
  public static final byte LLC_SYMM = 0;
  public static final byte LLC_PAX = 1;
  public static final byte LLC_AGF = 2;
  public static final byte LLC_UI = 3;
  public static final byte LLC_CONNECT = 4;
  public static final byte LLC_DISC = 5;
  public static final byte LLC_CC = 6;
  public static final byte LLC_DM = 7;
  public static final byte LLC_FRMR = 8;
  public static final byte LLC_I = 12;
  public static final byte LLC_RR = 13;
  public static final byte LLC_RNR = 14;
  /**
   * LLC_MGT and SDP_SAP take 0 and 1, the same values as LLC_SYMM and LLC_PAX, so which group a
   * value belongs to must come from context.
   */
  public static final byte LLC_MGT = 0;
  public static final byte SDP_SAP = 1;
  public static final byte VERSION = 1;
  public static final byte MIUX = 2;
  public static final byte WKS = 3;
  public static final byte LTO = 4;
  public static final byte RW = 5;
  public static final byte SN = 6;
  public static final byte OPT = 7;
  public static final int MIU_DEFAULT = 128;
  public static final int LTO_DEFAULT = 100;
  public static final int RW_DEFAULT = 1;
  public static final byte DISC_MODE = 0;
  public static final byte CONN_MODE = 1;
  public static final byte LINK_IDLE = 0;
  public static final byte LINK_ACTIVE = 1;
  public static final byte LINK_CONNECT_REQ = 2;
  public static final byte LINK_CONNECTED = 3;
  public static final byte LINK_DISC_REQ = 4;
  public static final byte LINK_DISCONNECTED = 5;
  /**
   * LINK_DEACTIVE shares 0 with LINK_IDLE, so a comparison against either one matches both states.
   */
  public static final byte LINK_DEACTIVE = 0;
  public static final byte LINK_SYMM = 6;
  /**
   * Header masks: MB is 0x80 written as a signed byte, then 0x40, 0x20, 0x10 and 0x08, and TNF
   * masks the low three bits.
   */
  public static final byte NDEF_MB = -128;
  public static final byte NDEF_ME = 64;
  public static final byte NDEF_CF = 32;
  public static final byte NDEF_SR = 16;
  public static final byte NDEF_IL = 8;
  public static final byte NDEF_TNF = 7;
}
