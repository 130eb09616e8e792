package oracle.security.datval.dvca.backend;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream to its end, appending its lines to a buffer with a line separator between
 * them, as BaseTask.loadResultFromStream does.
 */
public class StreamCaptureThread extends Thread
{
  private InputStream m_stream;
  private StringBuffer m_buffer;

  public StreamCaptureThread(InputStream stream, StringBuffer buffer)
  {
    m_stream = stream;
    m_buffer = buffer;
  }

  public void run()
  {
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(m_stream));
      String line;
      int nLineCnt = 0;
      while((line = reader.readLine()) != null)
      {
        if(nLineCnt++ > 0)
          m_buffer.append(System.getProperty("line.separator"));
        m_buffer.append(line);
      }
      reader.close();
    }
    catch(Exception e)
    {
      m_buffer.append("StreamCaptureThread(error):" + e.toString());
    }
  }
}
