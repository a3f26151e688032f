/*
 * Represents a MIFARE Classic 1k or 4k tag and writes NDEF bytes to it sector by sector, behind a
 * MAD directory that is built from the same bytes. Format and UpdateNdef both go through
 * updateNdefByType, which pads the data and picks the 1k or 4k writer from the type field. Each
 * writer puts MAD content into sector 0 (and into sector 16 on 4k). It cuts the data into 48-byte
 * chunks, or 240-byte chunks past the first 1440 bytes on 4k, each followed by a trailer block,
 * and passes the whole sector array to the connection's WriteSectors together with WRITE_KEY.
 * SetType must be given one of the two type constants first, and the inherited connection must be
 * a MifareTagConnection. The MAD objects stored through SetMAD1 and SetMad2 only feed GetMaxSize.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MAD1;
import com.jallevia.nfc.connection.mifare.MAD1Exception;
import com.jallevia.nfc.connection.mifare.MifareAuthenticationException;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.Sector;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MifareClassic extends Tag
{
  /**
   * Receives the built MAD and trailer bytes at debug level.
   */
  private static Logger LOGGER = Logger.getLogger(MifareClassic.class);
  
  /**
   * Values for SetType; updateNdefByType compares the type field against these two and writes
   * nothing for any other value, including the default 0.
   */
  public final static int MIFARE_CLASSIC_1k = 0x30;
  public final static int MIFARE_CLASSIC_4k = 0x32;
  
  private int type;
  /**
   * MAD directories supplied by callers through SetMAD1 and SetMad2; only GetMaxSize reads them,
   * while the write paths derive fresh MAD bytes from the data being written.
   */
  private MAD1 mad1;
  private MAD1 mad2;
  
  /**
   * Key list handed with the sectors to every WriteSectors call in the 1k and 4k writers; how it
   * is applied is decided inside MifareTagConnection.WriteSectors.
   */
  private MifareKey WRITE_KEY[] = {MifareTagConnection.DEFAULT_KEY_A, 
                                    MifareTagConnection.DEFAULT_KEY_B,
                                    MifareTagConnection.PUBLIC_KEY_B_MAD_SECTOR,
                                    MifareTagConnection.PUBLIC_KEY_B_NFC_SECTOR,
                                    MifareTagConnection.SECRET_KEY_B,
                                   };
  
  public MifareClassic()
  {
  }  
  
  public int GetType()
  {
    return type;
  }
  public void SetType(int type)
  {
    this.type = type;
  }
  /**
   * Reports writable unconditionally; no lock or access state is read.
   */
  @Override
  public boolean IsWritable()
  {
    return true;
  }
  /**
   * Replaces the tag's NDEF content with a single zero byte, using the same padding, MAD and
   * sector layout path as UpdateNdef.
   */
  @Override
  public void Format() throws ConnectionException
  {
    // Checked before polling is stopped, so a missing connection throws without touching the
    // reader's polling state.
    if(connection == null)
    {
      throw new ConnectionException("");
    }
    MifareTagConnection mifareConnection = (MifareTagConnection)connection;
    try
    {
      // Polling is stopped before FindCard and the write, and the finally block restarts it
      // whether the write succeeds or throws.
      mifareConnection.RFPollingStop();
      mifareConnection.FindCard();
      // A new one-element array holds a single 0x00 byte; updateNdefByType pads it and lays it out
      // like any other NDEF payload.
      byte[] ndef = new byte[1];
      updateNdefByType(ndef);
    }      
    catch(MifareConnectionException e)
    {
      // Each of the three failure types becomes the cause of a new MifareConnectionException, so
      // callers of Format see a single exception type with the original kept as its cause.
      throw new MifareConnectionException(e);
    }
    catch(MAD1Exception e)
    {
      throw new MifareConnectionException(e);
    }
    catch(MifareAuthenticationException e)
    {
      throw new MifareConnectionException(e);
    }
    finally
    {      
      mifareConnection.RFPollingStart();
    }
  }
  
  @Override
  protected void UpdateCapabilityContainer() throws ConnectionException
  {
  }
  
  /**
   * Writes the bytes returned by GetNdef through updateNdefByType. Every failure is rethrown as a
   * MifareConnectionException with an empty message and no cause attached, unlike Format, which
   * keeps the cause.
   */
  @Override
  protected void UpdateNdef() throws MifareConnectionException
  {
    if(connection == null)
    {
      throw new MifareConnectionException("");
    }
    try
    {
      updateNdefByType(GetNdef());
    }
    catch(MifareConnectionException e)
    {
      throw new MifareConnectionException("");
    }
    catch(MAD1Exception e)
    {
      throw new MifareConnectionException("");
    }
    catch(MifareAuthenticationException e)
    {
      throw new MifareConnectionException("");
    }
  }
  
  @Override
  protected void UpdateLock() throws ConnectionException
  {
  }
  
  private void updateNdef(byte[] ndef) throws MifareConnectionException, 
                                              MAD1Exception, 
                                              MifareAuthenticationException
  {
    if(connection == null)
    {
      throw new MifareConnectionException("");
    }
    MifareTagConnection mifareConnection = (MifareTagConnection)connection; 
    ndef = NdefUtil.attachPadding(ndef, 0);
    
    ArrayList<Sector> sectorArray = new ArrayList<Sector>();
    byte[] mad1 = MAD1.getMAD1SectorContent(ndef, true);
    LOGGER.debug("getMADSectorContent: " + Hex.bytesToHexString(mad1));
    Block[] blocks = new Block[3];
    blocks[0] = new Block(1, Arrays.copyOfRange(mad1, 0, 16));
    blocks[1] = new Block(2, Arrays.copyOfRange(mad1, 16, 32));
    blocks[2] = new Block(3, Arrays.copyOfRange(mad1, 32, 48));
    Sector sector0 = new Sector(0, blocks);
    sectorArray.add(sector0);  
    int sectorSize = 48;
    int sectorCount = ndef.length / sectorSize;
    int remain = ndef.length % sectorSize; 
    if(remain > 0)
    {
      sectorCount++;
    }
    
    byte[] send= null;
    byte[] sectorTrailer = new byte[16];
    System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(), 0, sectorTrailer, 0, 6);
    System.arraycopy(MifareTagConnection.ACCESS_BITS_MAD_SECTOR, 0, sectorTrailer, 6, 3);
    sectorTrailer[9] = 0x40;
    System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0, sectorTrailer, 10, 6);
    LOGGER.debug("sectorTrailer: " + Hex.bytesToHexString(sectorTrailer));
    
    Sector sector = null;
    for (int i = 0; i < sectorCount; i++)
    {
      if(i == sectorCount - 1)
      {
        // last sector
        if(remain != 0)
        {          
          send = new byte[sectorSize];
          for(int j = 0; j < send.length; j++)
          {
            send[j] = 0x00;
          }
          
          System.arraycopy(ndef, (i) * sectorSize, send, 0, remain);
          blocks = new Block[4];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, sectorTrailer);
          sector = new Sector(i + 1, blocks);          
          sectorArray.add(sector);
        }
        else
        {
          send = new byte[sectorSize];  
          System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
          blocks = new Block[4];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, sectorTrailer);
          sector = new Sector(i + 1, blocks);
          sectorArray.add(sector);
        }        
      }
      else
      {
        send = new byte[sectorSize];
        System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
        blocks = new Block[4];
        blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
        blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
        blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
        blocks[3] = new Block(3, sectorTrailer);
        sector = new Sector(i + 1, blocks);
        sectorArray.add(sector);
      }
    }
    
    Sector sectors[] = new Sector[sectorArray.size()];
    int index = 0;
    for(Sector s:sectorArray)
    {
      sectors[index++] = s;
    }
    mifareConnection.WriteSectors(sectors, WRITE_KEY);
  }
  
  /**
   * Pads the data once with NdefUtil.attachPadding and then dispatches on type, so the 1k and 4k
   * writers always receive padded bytes. For a type matching neither constant the method returns
   * without writing anything.
   */
  private void updateNdefByType(byte[] ndef) throws MifareConnectionException, 
                                               MAD1Exception, 
                                               MifareAuthenticationException
  {
    if(connection == null)
    {
      throw new MifareConnectionException("");
    }    
    ndef = NdefUtil.attachPadding(ndef, 0);
    if(this.type == MifareClassic.MIFARE_CLASSIC_1k)
    {
      updateNdef1k(ndef);
    }
    else if(this.type == MifareClassic.MIFARE_CLASSIC_4k)
    {
      updateNdef4k(ndef);
    }
  }
  
  /**
   * Builds the 4k layout. Sector 0 holds MAD1 and sector 16 holds MAD2. Data fills sectors 1 to 15
   * and 17 to 31 at 48 bytes each, then the 16-block sectors from 32 upward at 240 bytes each.
   */
  private void updateNdef4k(byte[] ndef) throws MifareConnectionException, 
                                                 MAD1Exception, 
                                                 MifareAuthenticationException
  {
    if(connection == null)
    {
      throw new MifareConnectionException("");
    }
    // The cast needs the inherited connection to be a MifareTagConnection.
    MifareTagConnection mifareConnection = (MifareTagConnection)connection; 
    ArrayList<Sector> sectorArray = new ArrayList<Sector>();
    
    // Only blocks 1 to 3 of sector 0 are built; block 0, the manufacturer block of a MIFARE
    // Classic tag, is left out of the write.
    byte[] mad1 = MAD1.getMAD1SectorContentFor4k(ndef, true);
    LOGGER.debug("MAD1: " + Hex.bytesToHexString(mad1));
    
    Block[] blocks = new Block[3];
    blocks[0] = new Block(1, Arrays.copyOfRange(mad1, 0, 16));
    blocks[1] = new Block(2, Arrays.copyOfRange(mad1, 16, 32));
    blocks[2] = new Block(3, Arrays.copyOfRange(mad1, 32, 48));
    Sector sector0 = new Sector(Sector.NUMBER_00, blocks);
    sectorArray.add(sector0);
            
    // MAD2 fills all four blocks of sector 16, including its trailer taken from bytes 48 to 63 of
    // the returned array, whereas data sectors get the shared trailer set in the loop.
    byte[] mad2 = MAD1.getMAD2SectorContentFor4k(ndef, true);
    LOGGER.debug("MAD2: " + Hex.bytesToHexString(mad2));    
    blocks = new Block[4];
    blocks[0] = new Block(0, Arrays.copyOfRange(mad2, 0, 16));
    blocks[1] = new Block(1, Arrays.copyOfRange(mad2, 16, 32));
    blocks[2] = new Block(2, Arrays.copyOfRange(mad2, 32, 48));
    blocks[3] = new Block(3, Arrays.copyOfRange(mad2, 48, 64));
    Sector sector16 = new Sector(Sector.NUMBER_16, blocks);
    sectorArray.add(sector16);
    
    // the first 30 data sectors hold 48 bytes each, the following ones 240 bytes each
    int sectorSize = 48;
    int sectorCount = 0;
    int remain = 0; 
    // Data up to 1440 bytes (30 sectors × 48) is cut into 48-byte chunks, and anything beyond goes
    // into 240-byte chunks. For 1500 bytes: 30 + 60/240 = 30 sectors with remain 60, so 31
    // sectors, the last holding 60 bytes. Exactly 1440 bytes takes the else branch and gives 30
    // sectors with remain 0.
    if(ndef.length > 1440)
    {
      sectorCount = 30;
      int ndefLength = ndef.length - 1440;
      sectorCount += ndefLength / 240;
      remain = ndefLength % 240;
    }
    else
    {
      sectorCount = ndef.length / sectorSize;
      remain = ndef.length % sectorSize;
    }
    // remain is measured in the chunk size of the last sector, which is 48 when the data fits in
    // 1440 bytes and 240 otherwise. This matches whichever branch the loop takes for i ==
    // sectorCount - 1.
    if(remain > 0)
    {
      sectorCount++;
    }
    
    byte[] send= null;
    byte[] sectorTrailer = new byte[16];
    int block1SectorNumber = 1;
    System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(), 0, sectorTrailer, 0, 6);
    System.arraycopy(MifareTagConnection.ACCESS_BITS_MAD_SECTOR, 0, sectorTrailer, 6, 3);
    sectorTrailer[9] = 0x40;
    System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0, sectorTrailer, 10, 6);
    LOGGER.debug("sectorTrailer: " + Hex.bytesToHexString(sectorTrailer));
    
    Sector sector = null;
    for (int i = 0; i < sectorCount; i++)
    {
      // sector 16 holds MAD2 and is skipped
      if(i < 15)
      {
        // Chunk i goes to sector i + 1 for i from 0 to 14, which gives sectors 1 to 15. From i =
        // 15 it goes to sector i + 2, giving sectors 17 to 31 and then 32 and up for i >= 30.
        block1SectorNumber = i + 1;
      }
      else
      {
        block1SectorNumber = i + 2;
      }
      
      // Rewritten on each pass with NdefUtil.TRAILER_CONTENT_UNLOAKED; this one array object
      // becomes the trailer block of every data sector, whether 4-block or 16-block.
      System.arraycopy(NdefUtil.TRAILER_CONTENT_UNLOAKED, 0, sectorTrailer, 0, 16);
      if(i == sectorCount - 1)
      {
        // last sector, partly filled
        if(remain != 0)
        {
          // 4-block sector
          if(i < 30)
          {
            // Chunks 0 to 29 read from offset i × 48; the partial last chunk copies only remain
            // bytes and leaves the rest of the 48 as zero.
            send = new byte[48];
            for(int j = 0; j < send.length; j++)
            {
              send[j] = 0x00;  
            }
            System.arraycopy(ndef, (i) * sectorSize, send, 0, remain);
            blocks = new Block[4];
            blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
            blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
            blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
            blocks[3] = new Block(3, sectorTrailer);
            sector = new Sector(block1SectorNumber, blocks);          
            sectorArray.add(sector);
          }
          else
          {
            // 16-block sector
            send = new byte[240];
            for(int j = 0; j < send.length; j++)
            {
              send[j] = 0x00;  
            }
            // Chunks from 30 on start after the first 1440 bytes in 240-byte steps. For example, i
            // = 30 reads from offset 1440 into sector 32, with blocks 0 to 14 carrying data and
            // block 15 the trailer.
            System.arraycopy(ndef, 1440 + (i - 30) * 240, send, 0, remain);
            blocks = new Block[16];
            blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
            blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
            blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
            blocks[3] = new Block(3, Arrays.copyOfRange(send, 48, 64));
            blocks[4] = new Block(4, Arrays.copyOfRange(send, 64, 80));
            blocks[5] = new Block(5, Arrays.copyOfRange(send, 80, 96));
            blocks[6] = new Block(6, Arrays.copyOfRange(send, 96, 112));
            blocks[7] = new Block(7, Arrays.copyOfRange(send, 112, 128));
            blocks[8] = new Block(8, Arrays.copyOfRange(send, 128, 144)); 
            blocks[9] = new Block(9, Arrays.copyOfRange(send, 144, 160)); 
            blocks[10] = new Block(10, Arrays.copyOfRange(send, 160, 176)); 
            blocks[11] = new Block(11, Arrays.copyOfRange(send, 176, 192)); 
            blocks[12] = new Block(12, Arrays.copyOfRange(send, 192, 208)); 
            blocks[13] = new Block(13, Arrays.copyOfRange(send, 208, 224)); 
            blocks[14] = new Block(14, Arrays.copyOfRange(send, 224, 240)); 
            blocks[15] = new Block(15, sectorTrailer);
            sector = new Sector(block1SectorNumber, blocks);        
            sectorArray.add(sector);
          }          
        }
        else
        {
          // last sector, completely filled
          if(i < 30)
          {
            // 4-block sector
            send = new byte[48];
            System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
            blocks = new Block[4];
            blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
            blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
            blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
            blocks[3] = new Block(3, sectorTrailer);
            sector = new Sector(block1SectorNumber, blocks);
            sectorArray.add(sector);
          }
          else
          {
            // 16-block sector
            send = new byte[240];
            // A full 240-byte chunk, using the same offset rule as the partial case above.
            System.arraycopy(ndef, 1440 + (i - 30) * 240, send, 0, 240);
            blocks = new Block[16];
            blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
            blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
            blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
            blocks[3] = new Block(3, Arrays.copyOfRange(send, 48, 64));
            blocks[4] = new Block(4, Arrays.copyOfRange(send, 64, 80));
            blocks[5] = new Block(5, Arrays.copyOfRange(send, 80, 96));
            blocks[6] = new Block(6, Arrays.copyOfRange(send, 96, 112));
            blocks[7] = new Block(7, Arrays.copyOfRange(send, 112, 128));
            blocks[8] = new Block(8, Arrays.copyOfRange(send, 128, 144)); 
            blocks[9] = new Block(9, Arrays.copyOfRange(send, 144, 160)); 
            blocks[10] = new Block(10, Arrays.copyOfRange(send, 160, 176)); 
            blocks[11] = new Block(11, Arrays.copyOfRange(send, 176, 192)); 
            blocks[12] = new Block(12, Arrays.copyOfRange(send, 192, 208)); 
            blocks[13] = new Block(13, Arrays.copyOfRange(send, 208, 224)); 
            blocks[14] = new Block(14, Arrays.copyOfRange(send, 224, 240)); 
            blocks[15] = new Block(15, sectorTrailer);
            sector = new Sector(block1SectorNumber, blocks);        
            sectorArray.add(sector);
          }          
        }        
      }
      else
      {
        // not the last sector
        if(i < 30)
        {
          // 4-block sector
          send = new byte[48];
          // A full 48-byte chunk at offset i × 48; since i < 30 here, the read stays within the
          // first 1440 bytes.
          System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
          blocks = new Block[4];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, sectorTrailer);
          sector = new Sector(block1SectorNumber, blocks);
          sectorArray.add(sector);
        }
        else
        {
          // 16-block sector
          send = new byte[240];
          // A full 240-byte chunk starting at 1440 + (i − 30) × 240.
          System.arraycopy(ndef, 1440 + (i - 30) * 240, send, 0, 240);
          blocks = new Block[16];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, Arrays.copyOfRange(send, 48, 64));
          blocks[4] = new Block(4, Arrays.copyOfRange(send, 64, 80));
          blocks[5] = new Block(5, Arrays.copyOfRange(send, 80, 96));
          blocks[6] = new Block(6, Arrays.copyOfRange(send, 96, 112));
          blocks[7] = new Block(7, Arrays.copyOfRange(send, 112, 128));
          blocks[8] = new Block(8, Arrays.copyOfRange(send, 128, 144)); 
          blocks[9] = new Block(9, Arrays.copyOfRange(send, 144, 160)); 
          blocks[10] = new Block(10, Arrays.copyOfRange(send, 160, 176)); 
          blocks[11] = new Block(11, Arrays.copyOfRange(send, 176, 192)); 
          blocks[12] = new Block(12, Arrays.copyOfRange(send, 192, 208)); 
          blocks[13] = new Block(13, Arrays.copyOfRange(send, 208, 224)); 
          blocks[14] = new Block(14, Arrays.copyOfRange(send, 224, 240));
          blocks[15] = new Block(15, sectorTrailer);
          sector = new Sector(block1SectorNumber, blocks);        
          sectorArray.add(sector);
        }        
      }      
    }
    
    
    
    // MAD sectors 0 and 16 come first in the array, followed by the data sectors in loop order,
    // and all of them go to the tag in one WriteSectors call.
    Sector sectors[] = new Sector[sectorArray.size()];
    int index = 0;
    for(Sector s:sectorArray)
    {
      sectors[index++] = s;
    }
    mifareConnection.WriteSectors(sectors, WRITE_KEY);
  }  
  
  /**
   * Builds the 1k layout. MAD1 fills blocks 1 to 3 of sector 0, and data chunk i goes to sector i
   * + 1 at 48 bytes per sector, with block 3 of each sector as its trailer.
   */
  private void updateNdef1k(byte[] ndef) throws MifareConnectionException, 
                                                MAD1Exception, 
                                                MifareAuthenticationException
  {
    if(connection == null)
    {
      throw new MifareConnectionException("");
    }
    MifareTagConnection mifareConnection = (MifareTagConnection)connection; 
    
    ArrayList<Sector> sectorArray = new ArrayList<Sector>();
    byte[] mad1 = MAD1.getMAD1SectorContent(ndef, true);
    LOGGER.debug("getMADSectorContent: " + Hex.bytesToHexString(mad1));
    Block[] blocks = new Block[3];
    blocks[0] = new Block(1, Arrays.copyOfRange(mad1, 0, 16));
    blocks[1] = new Block(2, Arrays.copyOfRange(mad1, 16, 32));
    blocks[2] = new Block(3, Arrays.copyOfRange(mad1, 32, 48));
    Sector sector0 = new Sector(0, blocks);
    sectorArray.add(sector0);  
    int sectorSize = 48;
    // Ceiling division. For example, 100 bytes gives 2 full chunks with remain 4, so 3 data
    // sectors (1 to 3), the last carrying 4 bytes followed by 44 zero bytes. Empty data gives no
    // data sectors, leaving only sector 0 to be written.
    int sectorCount = ndef.length / sectorSize;
    int remain = ndef.length % sectorSize; 
    if(remain > 0)
    {
      sectorCount++;
    }
    
    byte[] send= null;
    byte[] sectorTrailer = new byte[16];
    
    System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(), 0, sectorTrailer, 0, 6);
    System.arraycopy(MifareTagConnection.ACCESS_BITS_MAD_SECTOR, 0, sectorTrailer, 6, 3);
    sectorTrailer[9] = 0x40;
    System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0, sectorTrailer, 10, 6);
    LOGGER.debug("sectorTrailer: " + Hex.bytesToHexString(sectorTrailer));
    
    Sector sector = null;
    // Data-sector trailers are the 16 bytes of NdefUtil.TRAILER_CONTENT_UNLOAKED, and this same
    // array object serves as block 3 of every data sector built below.
    System.arraycopy(NdefUtil.TRAILER_CONTENT_UNLOAKED, 0, sectorTrailer, 0, 16);
    for (int i = 0; i < sectorCount; i++)
    {
      if(i == sectorCount - 1)
      {
        // last sector
        if(remain != 0)
        {          
          // For a partial last chunk only remain bytes are copied; the other bytes of the 48 stay
          // zero.
          send = new byte[sectorSize];
          for(int j = 0; j < send.length; j++)
          {
            send[j] = 0x00;
          }
          
          System.arraycopy(ndef, (i) * sectorSize, send, 0, remain);
          blocks = new Block[4];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, sectorTrailer);
          sector = new Sector(i + 1, blocks);          
          sectorArray.add(sector);
        }
        else
        {
          send = new byte[sectorSize];  
          System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
          blocks = new Block[4];
          blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
          blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
          blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
          blocks[3] = new Block(3, sectorTrailer);
          sector = new Sector(i + 1, blocks);
          sectorArray.add(sector);
        }        
      }
      else
      {
        send = new byte[sectorSize];
        // A full chunk at offset i × 48 fills all three data blocks of sector i + 1.
        System.arraycopy(ndef, (i) * sectorSize, send, 0, sectorSize);
        blocks = new Block[4];
        blocks[0] = new Block(0, Arrays.copyOfRange(send, 0, 16));
        blocks[1] = new Block(1, Arrays.copyOfRange(send, 16, 32));
        blocks[2] = new Block(2, Arrays.copyOfRange(send, 32, 48));
        blocks[3] = new Block(3, sectorTrailer);
        sector = new Sector(i + 1, blocks);
        sectorArray.add(sector);
      }
    }
    
    // Sector 0 comes first, then data sectors in ascending order, all passed to the tag in one
    // WriteSectors call.
    Sector sectors[] = new Sector[sectorArray.size()];
    int index = 0;
    for(Sector s:sectorArray)
    {
      sectors[index++] = s;
    }
    mifareConnection.WriteSectors(sectors, WRITE_KEY);
  }
  
  /**
   * Estimates NDEF capacity from how many NFC sectors the stored MAD1 and MAD2 list. The first 30
   * sectors count 48 bytes each, further ones 240 each, and 4 is subtracted from the total. For
   * example, 15 sectors give 15 × 48 − 4 = 716, and 38 sectors give 1440 + 8 × 240 − 4 = 3356.
   * With neither MAD set the result is −4.
   */
  public int GetMaxSize()
  {
    int mad1SectorCount = 0;
    int mad2SectorCount = 0;
    if(mad1 != null)
    {
      // Only the number of entries in the getNfcSector map is used, not which sectors they are.
      HashMap<Integer, byte[]> mad1NfcSectors = mad1.getNfcSector();
      mad1SectorCount = mad1NfcSectors.size();
    }
    if(mad2 != null)
    {
      HashMap<Integer, byte[]> mad2NfcSectors = mad2.getNfcSector();
      mad2SectorCount = mad2NfcSectors.size();      
    }
    int totalSectorCount = mad1SectorCount + mad2SectorCount;
    
    int length = 0;
    
    if(totalSectorCount > 30)
    {
      length = 30 * 48;
      length += (totalSectorCount - 30) * 240;
    }
    else
    {
      length = totalSectorCount * 48; 
    }
    
    return length - 4;
  }
  
  public void SetMAD1(MAD1 mad1)
  {
    this.mad1 = mad1;
  } 
  
  public MAD1 GetMAD1()
  {
    return this.mad1;
  } 
  
  public MAD1 GetMAD2()
  {
    return this.mad2;
  } 
  
  /**
   * Stores the second directory read elsewhere; it is added to MAD1's count in GetMaxSize.
   */
  public void SetMad2(MAD1 mad2)
  {
    this.mad2 = mad2;
  } 
}
