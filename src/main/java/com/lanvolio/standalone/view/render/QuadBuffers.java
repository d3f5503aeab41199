package com.lanvolio.standalone.view.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Holds one axis-aligned quad as four corners in x,y,z order (z left at 0) plus matching texture
 * coordinates, in direct buffers that are rewritten in place.
 */
public class QuadBuffers
{
    // Vertex buffer
    private FloatBuffer vertexBuffer = null;
    // Texture coordinate buffer
    private FloatBuffer texCoordArray = null;

    // Texture coordinates array
    private float[] texCoords = new float[8];
    // Vertices array
    private float[] vertices = new float[12];


    // Constructor
    public QuadBuffers()
    {
        setVertices( 0, 0, 1, 1 );
        resetTexCoords();
    }

    // Reset texture coordinates
    public void resetTexCoords()
    {
        setTexCoords( 0, 0, 1, 1 );
    }


    // Update vertices
    public void setVertices( float x1, float y1, float x2, float y2 )
    {
        // Corner order is (x1,y1), (x2,y1), (x1,y2), (x2,y2), a triangle-strip order;
        // getVertex(0), (1), (3) and (7) in SpriteItem depend on this layout.
        this.vertices[0] = x1;
        this.vertices[1] = y1;

        this.vertices[3] = x2;
        this.vertices[4] = y1;

        this.vertices[6] = x1;
        this.vertices[7] = y2;

        this.vertices[9] = x2;
        this.vertices[10] = y2;

        // Store data in ByteBuffer object
        if (vertexBuffer == null)
        {
            // 4 bytes per float, vertices array
            ByteBuffer bb = ByteBuffer.allocateDirect(this.vertices.length * 4);
            // Native byte order is needed so the float data is read correctly when the direct
            // buffer is handed to native code.
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
        }

        vertexBuffer.position( 0 );
        vertexBuffer.put( vertices );
        // Rewind after put so readers start at the first float; without it the buffer position is
        // left at 12.
        vertexBuffer.position( 0 );
    }


    // Get vertex buffer
    public FloatBuffer getVertexBuffer()
    {
        return vertexBuffer;
    }


    // Update texture coordinates
    public void setTexCoords( float u1, float v1, float u2, float v2 )
    {
        // Same corner order as the vertices, so each texture coordinate pair lines up with its
        // vertex.
        texCoords[0] = u1;
        texCoords[1] = v1;

        texCoords[2] = u2;
        texCoords[3] = v1;

        texCoords[4] = u1;
        texCoords[5] = v2;

        texCoords[6] = u2;
        texCoords[7] = v2;

        // Store data in ByteBuffer object
        if (texCoordArray == null)
        {
            // 4 bytes per float, texture coordinates array
            ByteBuffer bb = ByteBuffer.allocateDirect(this.texCoords .length * 4);
            bb.order(ByteOrder.nativeOrder());
            texCoordArray = bb.asFloatBuffer();
        }

        texCoordArray.position( 0 );
        texCoordArray.put( texCoords );
        texCoordArray.position( 0 );
    }


    // Get texture coordinate buffer
    public FloatBuffer getTexCoordBuffer()
    {
        return texCoordArray;
    }

    // Get specific vertex component
    public float getVertex( int index )
    {
        // Index is into x,y,z triples: 0 is x1, 1 is y1, 3 is x2, 7 is y2.
        return vertices[index];
    }
}
