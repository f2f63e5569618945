/*
 * Records PCM through the platform AudioRecord into a file, either appending or starting fresh,
 * and reports a peak level per buffer. Callers run init, then start, then readBuffer and
 * writeBuffer in turns, then stop and cleanUp. readBuffer fills the shared byte buffer,
 * writeBuffer writes out the bytes that read reported, and getBufferPeak scans that same buffer.
 */
package audiorec.android;

import android.media.AudioRecord;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
* FileAudioRecord - Records audio and writes the raw data to a file
*/
public class FileAudioRecord
{
    private int                         mBufferSize;
    private AudioRecord                 mRecorder;
    private byte[]                      mBuffer;
    /**
     * Bytes filled by the last read; writeBuffer writes only these and then resets it to 0.
     */
    private int                         mBufferUsed;
    private DataOutputStream            mDataOutStream;
    /**
     * Running count of bytes written to the file, read by AudioRecorder for progress.
     */
    long bytesRecorded=0;

    boolean deleteOld;
    String audioFile;
    int audioSource;
    int sampleRateInHz;
    int channelConfig;
    int audioFormat;

    public FileAudioRecord(String file,boolean del,int audiosource,int samplerate,int config,int format)
    {
        this.audioFile=file;
        this.deleteOld=del;
        this.audioSource=audiosource;
        this.sampleRateInHz=samplerate;
        this.channelConfig=config;
        this.audioFormat=format;
    }
    
    public boolean  init()                   { return (outputReady() && audioReady()); }
    /**
     * Releases the recorder before closing the file; only the close result is returned.
     */
    public boolean  cleanUp()                { releaseAudio(); return closeOutput(); }
    public void     start()                  { mRecorder.startRecording(); }
    public void     stop()                   { mRecorder.stop(); }
    public boolean  readBuffer()                
    { 
    	int length = mRecorder.read(mBuffer, 0, mBufferSize); 
    	// A negative count is an AudioRecord error code; a count of 0 also returns false, which
    	// ends the caller's loop.
    	if (length < 0) {
    		Log.d("xxx", "FileAudioRecord read ERROR:");
    		return false;
    	}   	
    	mBufferUsed = length;
    	return (length != 0); 
    }
    public boolean  writeBuffer()               
    { 
    	try {
			mDataOutStream.write(mBuffer, 0, mBufferUsed); 
			bytesRecorded += mBufferUsed;
			mBufferUsed = 0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }
    
    public int      getBufferPeak()      
    {
        int     result = 0;
        int     clipFlag = 0;
        int     max = 0;

        // Find the peak absolute sample value
        if (mBufferSize <= 0) 
        	return 0;

        for (int i = 0; i < mBufferSize / 2; i++)    // 2 bytes per 16 bit sample
        {
            // Little-endian: the low byte is masked to stay unsigned and the sign-carrying high
            // byte is shifted up, e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
            short   sext = (short)((mBuffer[i * 2 + 1] << 8) + (mBuffer[i * 2] & 0xFF));

            sext = (short)Math.abs(sext);
            if (sext > max)
                max = sext;
        }

        if(max > 30000)
        	clipFlag=200;

        // Percent of full scale, plus 200 when close to clipping
        result = (max * 100/Short.MAX_VALUE > 100 ? 100 : max * 100/Short.MAX_VALUE ) + clipFlag;
        return(result);
    }
    
    private boolean         outputReady()
    {
        // Open recording file and write header
        File    rawFile;
        FileOutputStream    fileOut;

        rawFile = new File(audioFile);
        // With deleteOld the file is opened fresh with no header, deleting any old copy first.
        // Without it, a missing file is first created holding a header from Utility.writeWavHeader
        // with 0 as its second argument, and the stream then appends to that file or to the
        // existing one.
        if (rawFile.exists() && deleteOld)
        	try {
				rawFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
        else if (!rawFile.exists() && !deleteOld){
        	   	
        	FileOutputStream out = null;
        	try {
        		out = new FileOutputStream(rawFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}
			
			try {
				Utility.writeWavHeader(out, 0, sampleRateInHz, audioFormat, channelConfig);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
        }
        
        try
        {
            // The second argument is append mode, on exactly when deleteOld is false.
            fileOut = new FileOutputStream(rawFile, !deleteOld);
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

        mDataOutStream = new DataOutputStream(fileOut);
        return true;
    }

    private boolean         audioReady()
    {
        // Initialize audio
        int     recState;

        mBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // a negative size is an error code: the device takes no such rate or format
        if (mBufferSize < 0)
            return false;
        // Twice the platform minimum. Each read asks for the whole buffer, and getBufferPeak
        // scans all of it.
        mBufferSize *= 2;
        mBuffer = new byte[mBufferSize];    // Holds one buffer full of data

        try{
        	mRecorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, mBufferSize);
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
        recState = mRecorder.getState();
        // Only an initialized recorder can start
        return (recState == AudioRecord.STATE_INITIALIZED);
    }
    
    private void     releaseAudio()
    {
        if (mRecorder != null)
            mRecorder.release();
    }

    private boolean closeOutput()
    { 
        try {
           if(mDataOutStream != null)
                mDataOutStream.close(); 
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
    
}
