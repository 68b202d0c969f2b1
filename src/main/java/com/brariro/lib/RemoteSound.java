/*
 * Streams remote audio on its own thread. The constructor picks a direct or relay endpoint. run
 * connects through native calls, sizes an AudioTrack from the stream's sample rate and channel
 * count, then loops pulling PCM from native buffers into the track. Playback starts only once
 * enough data is buffered and pauses on underrun, with readiness, pauses and errors posted to the
 * viewer's handler. startStream and stopStream bracket the thread's lifetime with the native New
 * and Free.
 */
package com.brariro.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class RemoteSound extends Thread {

	public EzHelpLib lib = null;
	public Handler handler = null;
	
	/**
	 * 0 before start, 1 after startStream, 3 after stopStream; run skips output while it is 2,
	 * checked under lock.
	 */
	public int state = 0;
	
	public Object lock = new Object();
	
	public String serverIp = "";
	public int serverPort = 0;
	public boolean isRelay = false;
	
	public AudioTrack audioTrack = null;
	public int sampleRate;
	public int channelCount;
	public int minBufferSize;
	public int bufferThreshold = 0;
	/**
	 * 1 while buffering, 2 while playing.
	 */
	public int playState = 0;
	
	public String zookSoundId;
	
	public native boolean New();
	public native void Free();
	
	public native boolean ConnectStream(String szServerIP, int nServerPort, int timeoutSeconds);
	public native boolean SendRelayCmd(String connectId);
	public native boolean InitStream();
	public native int ProcessStream();
	public native void CloseStream();
	
	public native int GetSamplingRate();
	public native int GetChannels();
	
	public native int ReadPcmBuffer(byte[] dstBuffer);
	
	public native void SendPingCmd();
	
	public RemoteSound(EzHelpLib parent)
	{
		this.lib = parent;
		
		this.handler = lib.zookViewer.handler;
		
		// Direct connections use the ZOOK server on port 52143 without pings; otherwise the relay
		// server on port 8080 is used, and isRelay enables keep-alive pings.
		if(lib.isZookServer)
		{
			serverIp = lib.mainServer.GetZOOKServerIP();
			serverPort = 52143;
			isRelay = false;
		}
		else
		{
			serverIp = lib.mainServer.GetRelayServerIP();
			serverPort = 8080;
			isRelay = true;
		}
		
		zookSoundId = lib.zookViewer.GetZookSoundId();
	}
	
	/**
	 * Accepts only 1 or 2 channels and returns false otherwise, leaving audioTrack unset.
	 */
	public boolean setupAudioTrack(int sampleRate, int numChannels)
	{
		int channelConfig = 0;
		if (numChannels == 1)
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else if (numChannels == 2)
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else
			return false;

		int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
														channelConfig, 
														AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRate,
				channelConfig,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
		
		// Example threshold: stereo at 44100 Hz gives 2 * 44100 * 2 = 176400 bytes direct and
		// 529200 bytes relayed.
		this.sampleRate = sampleRate;
		this.channelCount = numChannels;
		this.minBufferSize = bufferSize;
		// Pre-buffer 1 second of 16-bit PCM for direct connections, 3 seconds when relayed
		this.bufferThreshold = (this.lib.isZookServer) ? (numChannels * sampleRate * 2 * 1) : (numChannels * sampleRate * 2 * 3);
		return true;
	}
	
	public void startStream()
	{
		// Only a never-started stream can start. New runs before the thread so that run finds the
		// native object ready; a Thread cannot be restarted, so a stopped stream needs a new
		// instance.
		if(state == 0)
		{
			New();

			state = 1;
			
			start();
		}
	}
	
	public void stopStream()
	{
		boolean retry = true;
		
		// The interrupt ends the loop at its next check. Free waits until join confirms that run,
		// including its finally block, has finished, and join is retried if the caller itself is
		// interrupted.
		interrupt();
		state = 3;
		
		CloseStream();
		
		while(retry)
		{
			try {
				join();
				retry = false;
			} catch (InterruptedException e) {}
		}
		
		Free();
	}
	
	
	@Override
	public void run()
	{
		try 
		{
			// Waits 500 ms before connecting; an interrupt here ends the thread without posting
			// 1534.
			Thread.sleep(500);
			
			if(ConnectStream(this.serverIp, this.serverPort, 10) == false)
				throw new Exception("ConnectStream Error!");
			
			if(SendRelayCmd(this.zookSoundId) == false)
				throw new Exception("SendRelayCmd Error!");
			
			if(InitStream() == false)
				throw new Exception("InitStream Error!");

			// The track is built from the stream's negotiated format, and tmpBuffer matches the
			// track's minimum buffer size.
			setupAudioTrack(GetSamplingRate(), GetChannels());
			
			byte[] tmpBuffer = new byte[minBufferSize];

			playState = 1;
			
			long lastPingTime = System.currentTimeMillis();
			// 150000 ms is 150 seconds between relay pings.
			long pingInterval = 150000;
			
			// 1537 signals that the stream is ready; 1538 later signals an underrun pause and 1534
			// a failure.
			handler.sendEmptyMessage(1537);
			
			while (!Thread.currentThread().isInterrupted())
			{
				int bufferSize = ProcessStream();
				if(bufferSize < 0)
					throw new Exception("Stream ProcessStream Error! May be socket recv error...");
				
				if(playState == 1)
				{
					// Buffering continues until the native buffer exceeds bufferThreshold, then
					// playback starts; an empty buffer while playing pauses the track and returns
					// to buffering.
					if (bufferSize > bufferThreshold)
					{
						playState = 2;
						audioTrack.play();
					}
					else
						continue;
				}
				else
				{
					if(bufferSize <= 0 && playState == 2)
					{
						if(this.audioTrack != null)
							this.audioTrack.pause();
						
						playState = 1;
						
						handler.sendEmptyMessage(1538);
						
						continue;
					}
				}

				// Keep the relay connection alive
				long now = System.currentTimeMillis();
				if(isRelay && now - lastPingTime > pingInterval)
				{
					lastPingTime = now;
					SendPingCmd();
				}
				
				synchronized (lock)
				{
					if(state == 2)
					{
						this.audioTrack.stop();
						this.audioTrack.flush();

						continue;
					}
				}

				// Writes only the byte count that ReadPcmBuffer reports.
				int availableReadSize = ReadPcmBuffer(tmpBuffer);
				audioTrack.write(tmpBuffer, 0, availableReadSize);
			}
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			handler.sendEmptyMessage(1534);
			e.printStackTrace();
		}
		finally
		{
			// The track is stopped, flushed and released however run exits.
			if(audioTrack != null)
			{
				audioTrack.stop();
				audioTrack.flush();
				audioTrack.release();
			}
		}
	}
}
