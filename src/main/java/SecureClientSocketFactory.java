/*
 * Client-side SocketFactory that only forwards both constructors to SecureSocketFactory and adds
 * no behavior of its own.
 */
import com.oroinc.net.SocketFactory;

import iaik.pkcs.pkcs12.PKCS12;

/**
 * Client side socket factory based on SecureSocketFactory.
 */
class SecureClientSocketFactory extends SecureSocketFactory implements SocketFactory{

	public SecureClientSocketFactory(){
		super();		
	}

	public SecureClientSocketFactory(boolean sec,int port,PKCS12 cert)
	{
		super(sec,port,cert);
	}
}
