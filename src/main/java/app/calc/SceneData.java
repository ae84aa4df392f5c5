/*
 * Holds one scene record (ids, a tile position, a label and an int array) and moves it to and from
 * a stream through DataIo. write emits the fields in the same order read consumes them, so the two
 * must change together.
 */
package app.calc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;

public final class SceneData
{
  public int id;

  public int tileX;

  public int tileY;

  public int linkId;

  public int groupId;

  public String label;

  public int[] extraData;

  /**
   * A fresh record uses -1 as the unset marker for id, linkId and groupId, and leaves extraData
   * null.
   */
  public SceneData()
  {
    id = -1;
    tileX = 0;
    tileY = 0;
    linkId = -1;
    groupId = -1;
    label = "";
  }

  public SceneData(int id, int tileX, int tileY, int groupId, String label, int[] extraData)
  {
    this.id = id;
    this.tileX = tileX;
    this.tileY = tileY;
    // linkId is not a constructor argument, so it also starts unset at -1.
    this.linkId = -1;
    this.groupId = groupId;
    this.label = label;

    // Keep a copy of the extra data.
    this.extraData = null;
    if (extraData != null)
    {
      this.extraData = new int[extraData.length];
      System.arraycopy(extraData, 0, this.extraData, 0, this.extraData.length);
    }
  }

  public final void read(InputStream inStream) throws IOException
  {
    id = DataIo.readInt(inStream);
    tileX = DataIo.readInt(inStream);
    tileY = DataIo.readInt(inStream);
    linkId = DataIo.readInt(inStream);
    groupId = DataIo.readInt(inStream);
    // Decodes with the platform default charset, matching getBytes() in write.
    label = new String(DataIo.readBlock(inStream));
    // A count of zero gives an empty array, so a record saved with null extraData reads back with
    // length 0, not null.
    extraData = new int[DataIo.readInt(inStream)];

    for (int i = 0; i < extraData.length; i++)
    {
      extraData[i] = DataIo.readInt(inStream);
    }
  }

  public final void write(OutputStream outStream) throws IOException
  {
    DataIo.writeInt(outStream, id);
    DataIo.writeInt(outStream, tileX);
    DataIo.writeInt(outStream, tileY);
    DataIo.writeInt(outStream, linkId);
    DataIo.writeInt(outStream, groupId);

    // Write the string in byte array form.
    DataIo.writeBlock(outStream, (label == null ? "" : label).getBytes(), true);

    // A null array is written as count 0 so read still finds its length prefix.
    if (extraData == null)
    {
      DataIo.writeInt(outStream, 0);
    }
    else
    {
      DataIo.writeInt(outStream, extraData.length);

      for (int i = 0; i < extraData.length; i++)
      {
        DataIo.writeInt(outStream, extraData[i]);
      }
    }
  }
}
