/*
 * Defines eight byte error codes, running from -96 up to -89 in steps of one, each named for the
 * link stage whose failure it reports.
 */
package com.jallevia.nfc.p2p.llcp;

public abstract interface IErrorNo
{
  public static final byte MI_MAC_ACTIVE_ERR = -96;
  public static final byte MI_LLC_CONNECT_ERR = -95;
  public static final byte MI_LLC_SYMM_ERR = -94;
  public static final byte MI_LLC_INF_ERR = -93;
  public static final byte MI_LLC_RR_ERR = -92;
  public static final byte MI_LLC_DISC_ERR = -91;
  public static final byte MI_MAC_DEACTIVE_ERR = -90;
  public static final byte MI_NDEF_ERR = -89;
}
