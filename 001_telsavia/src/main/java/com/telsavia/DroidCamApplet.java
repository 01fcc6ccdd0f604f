package com.telsavia;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.media.Manager;
import javax.media.Player;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class DroidCamApplet extends JApplet
{
	private static final long serialVersionUID = 1L;
	Socket socket = null;
	Player mediaPlayer = null;
	FileInputStream fin;
	
	public void start(){
		System.out.println("Starting...");
		
		try{
			//WARNING: ASSUMES THE APPLET'S CODEBASE IS THE SERVER
			socket = new Socket();
			socket.setReceiveBufferSize(256000);
			socket.connect(new InetSocketAddress(this.getCodeBase().getHost(), this.getCodeBase().getPort()), 2000);
			socket.getOutputStream().write("COMMAND /videre".getBytes());
			
		}catch(IOException e){
			JOptionPane.showMessageDialog(null, "Could not connect to " + this.getCodeBase() + ": " + e.getMessage());
			return;
		}
		
		try {
			//CREATE THE MEDIA PLAYER
			mediaPlayer = Manager.createRealizedPlayer(new MyPushBufferDataSource(socket.getInputStream()));
			add(mediaPlayer.getVisualComponent()); //Adds player to the applet
			mediaPlayer.start(); //Starts the media player
			
		}catch(Exception e){
			if(mediaPlayer != null){
				mediaPlayer.stop();
			}
		}
	}
	
	public void stop(){
		try{
			if(socket != null){
				socket.getInputStream().close();
				socket.close();
				socket = null;
			}
		}catch(IOException e){}
		
		if(mediaPlayer != null){
			mediaPlayer.stop(); //Stops the media player
			mediaPlayer.close(); //Frees its decoder
			getContentPane().removeAll(); //Removes its visual component, so a restart adds only the new one
			mediaPlayer = null; //Gets rid of the media player object so resources are freed
		}
	}
}
