/*
 * Runs a fixed pool of particles attached to a node. Each step first runs the node's actions and
 * children, then ages and moves every live particle. While emitting, it turns elapsed time into a
 * count and re-initialises that many expired slots near the node's scene position. Scatter, speed
 * and size setters affect only particles emitted later; gravity, growth and fade apply to every
 * live particle on its next update. draw renders each live particle's bitmap at its current size
 * and alpha, offset by the scene viewport, before drawing the children.
 */
package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ParticleSystem extends Node {

    private Particle[] particles;
    private float timeSinceLastEmission;
    private float emissionRate, life, lifeVar;
    private Bitmap bitmap;
    private float xVar = 0;
    private float yVar = 0;
    private float VxVar = 0;
    private float VyVar = 0;
    private float Vx0, Vy0;
    private float Gx = 0;
    private float Gy = 0;
    private float width0, height0;
    private float growthX = 0;
    private float growthY = 0;
    private float fadeRate = 0;
    private boolean emitting = true;
    private Paint paint = new Paint();

    public ParticleSystem(Bitmap bitmap, int emissionRate, int size, float life, float lifeVar) {
        this.bitmap = bitmap;
        this.life = life;
        this.lifeVar = lifeVar;
        this.emissionRate = emissionRate;
        // The pool size is fixed here, so at most size particles are live at once; with size 0
        // nothing is ever emitted.
        particles = new Particle[size];
        for (int i = 0; i < size; i++)
            particles[i] = new Particle();
    }

    public void setScatter(float x, float y) {
        xVar = x;
        yVar = y;
    }

    public void setSpeed(float vx0, float vy0, float vxVar, float vyVar) {
        Vx0 = vx0;
        Vy0 = vy0;
        VxVar = vxVar;
        VyVar = vyVar;
    }

    public void setGravity(float x, float y) {
        Gx = x;
        Gy = y;
    }

    public void setParticleSize(float width, float height) {
        width0 = width;
        height0 = height;
    }

    public void setGrowthRate(float x, float y) {
        growthX = x;
        growthY = y;
    }

    public void setFadeRate(float rate) {
        fadeRate = rate;
    }

    public void activate() {
        emitting = true;    
    }

    public void deactivate() {
        emitting = false;    
    }

    private class Particle {
        boolean expired = true;
        float x, y, Vx, Vy, width, height, opacity, particleLife;
        int age;

        void init(float x, float y) {
            this.x = x;
            this.y = y;
            // Lifetimes spread evenly over life ± lifeVar/2, in the same units as dt; e.g. life
            // 1000 and lifeVar 400 give 800 to 1200.
            particleLife = life + lifeVar * (Utilities.random.nextFloat() - 0.5f);
            opacity = 255;
            age = 0;
            expired = false;
        }

        void setSpeed(float Vx, float Vy) {
            this.Vx = Vx;
            this.Vy = Vy;
        }

        void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        void update(int dt) {
            if (expired)
                return;    
            if ((age += dt) > particleLife) {
                expired = true;
                return;
            }
            float dtSeconds = dt / 1000f;
            this.Vx += Gx * dtSeconds; this.Vy += Gy * dtSeconds;
            this.x += Vx * dtSeconds; this.y += Vy * dtSeconds;
            this.width += growthX * dtSeconds; this.height += growthY * dtSeconds;
            // fadeRate is alpha per second, and a negative rate fades; e.g. -255 takes a fresh
            // particle to 0 in one second, which expires it.
            this.opacity = Utilities.clampf(this.opacity + fadeRate * dtSeconds, 0, 255);
            if (width <= 0 | height <= 0 | opacity <= 0)
                expired = true;
         }
    }

    private void emitParticle(Particle particle) {
        // Scatter is centred on the node's scene position: xVar 20 gives an x offset in [-10, 10).
        particle.init(getSceneX() + xVar * (Utilities.random.nextFloat() - 0.5f), getSceneY() + yVar * (Utilities.random.nextFloat() - 0.5f));
        particle.setSpeed(Vx0 + VxVar * (Utilities.random.nextFloat() - 0.5f), Vy0 + VyVar * (Utilities.random.nextFloat() - 0.5f));
        particle.setSize(width0, height0);
    }

    @Override
    public void step(int dt) {
        super.step(dt);
        for (int i = 0; i < particles.length; i++)
            particles[i].update(dt);
        if (! emitting)
            return;
        timeSinceLastEmission += dt;
        // dt is in milliseconds, so the count is seconds elapsed times emissionRate, truncated.
        // E.g. rate 30 and dt 16: after one step 0.48 gives 0, so time accumulates; after three
        // steps 48 ms gives 1.44, so one particle is emitted. The timer is then reset to 0,
        // dropping the 0.44 remainder, and any excess over the free slots is also dropped.
        int particlesToEmit = (int)(timeSinceLastEmission / 1000 * emissionRate);
        if (particlesToEmit <= 0)
            return;
        timeSinceLastEmission = 0;
        for (int i = 0; i < particles.length && particlesToEmit > 0; i++)
            if (particles[i].expired) {
                emitParticle(particles[i]);
                particlesToEmit--;
            }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible)
            return;
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (p.expired)
                continue;
            canvas.save();
            // Particles are in scene coordinates; like Sprite, draw them relative to the viewport.
            canvas.translate(-scene.viewport.getSceneX(), -scene.viewport.getSceneY());
            // Scaling pivots on the particle's position, so the bitmap, drawn centred there, grows
            // or shrinks around it. save and restore keep each particle's transform from affecting
            // the next.
            canvas.scale(p.width / bitmap.getWidth(), p.height / bitmap.getHeight(), p.x, p.y);
            paint.setAlpha((int) p.opacity);
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth()/2, p.y - bitmap.getHeight()/2, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }
}
